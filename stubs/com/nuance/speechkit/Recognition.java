// Stand-in for Nuance SpeechKit's Recognition: the text of a recognition result.
package com.nuance.speechkit;

public class Recognition {

    private final String text;

    Recognition(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
