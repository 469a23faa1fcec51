// Stand-in for Nuance SpeechKit's TransactionException: why a transaction failed.
package com.nuance.speechkit;

public class TransactionException extends Exception {

    TransactionException(String message) {
        super(message);
    }
}
