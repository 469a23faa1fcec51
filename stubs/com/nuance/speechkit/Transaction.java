// Stand-in for Nuance SpeechKit's Transaction: one speech request of a Session, its Options and its Listener.
package com.nuance.speechkit;

public class Transaction {

    boolean cancelled;

    Transaction() {
    }

    /** No further callbacks reach the listener. */
    public void cancel() {
        cancelled = true;
    }

    /** This stand-in never records, so there is nothing to stop. */
    public void stopRecording() {
    }

    public static class Options {

        Language language;
        boolean autoplay = true;

        public void setLanguage(Language language) {
            this.language = language;
        }

        /** Off: the Audio is only handed to onAudio; on: the session's AudioPlayer also plays it. */
        public void setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
        }

        // Recognition settings: accepted, unused (this stand-in only speaks).
        public void setRecognitionType(RecognitionType type) {
        }

        public void setDetection(DetectionType type) {
        }

        public void setEarcons(Audio start, Audio stop, Audio error, Audio cancel) {
        }
    }

    /** Callbacks of a transaction, all run on the main thread; override those needed. */
    public abstract static class Listener {

        public void onStartedRecording(Transaction transaction) {
        }

        public void onFinishedRecording(Transaction transaction) {
        }

        public void onRecognition(Transaction transaction, Recognition recognition) {
        }

        public void onAudio(Transaction transaction, Audio audio) {
        }

        public void onSuccess(Transaction transaction, String suggestion) {
        }

        public void onError(Transaction transaction, String suggestion, TransactionException e) {
        }
    }
}
