/*
 * Declares three call operations; endCall returns a boolean and the other two return nothing.
 */
package com.quanofen.Receiver;

public interface ITelephony {
    boolean endCall();

    void answerRingingCall();

    void silenceRinger();
}
