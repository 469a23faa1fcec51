// Stand-in for Nuance SpeechKit's Session: speaks text through the platform's android.speech.tts.TextToSpeech.
package com.nuance.speechkit;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Session {

    final Handler handler = new Handler(Looper.getMainLooper());
    final TextToSpeech tts;
    private final AudioPlayer player;
    private Integer engineStatus; // null until the engine has answered
    private final List<Runnable> waiting = new ArrayList<>();

    private Session(Context context) {
        player = new AudioPlayer(this);
        tts = new TextToSpeech(context.getApplicationContext(), this::engineReady);
        tts.setOnUtteranceProgressListener(player.progress);
    }

    public static class Factory {
        /** The server and key of the Nuance cloud are not used: speech is made on the device. */
        public static Session session(Context context, Uri serverUri, String appKey) {
            return new Session(context);
        }
    }

    public AudioPlayer getAudioPlayer() {
        return player;
    }

    /**
     * Answers on the main thread, once the engine is ready: onAudio with the Audio of the text
     * (played too when the options autoplay), then onSuccess; or onError when the engine failed
     * or has no voice for the language.
     */
    public Transaction speakString(String text, Transaction.Options options, Transaction.Listener listener) {
        if (text == null || options.language == null || !options.language.code.matches("[a-z]{3}-[A-Z]{3}")) {
            throw new IllegalArgumentException("Text and a language code like eng-USA are needed");
        }
        Transaction transaction = new Transaction();
        Runnable answer = () -> {
            if (transaction.cancelled) {
                return;
            }
            Locale locale = options.language.toLocale();
            if (engineStatus != TextToSpeech.SUCCESS || tts.isLanguageAvailable(locale) < 0) {
                listener.onError(transaction, "Check the text-to-speech engine and its voice data",
                        new TransactionException("Cannot speak " + options.language.code));
                return;
            }
            Audio audio = new Audio(text, locale);
            listener.onAudio(transaction, audio);
            if (options.autoplay) {
                player.playAudio(audio);
            }
            listener.onSuccess(transaction, null);
        };
        if (engineStatus == null) {
            waiting.add(answer);
        } else {
            handler.post(answer);
        }
        return transaction;
    }

    public void release() {
        tts.shutdown();
        engineReady(TextToSpeech.ERROR);
    }

    private void engineReady(int status) {
        engineStatus = status;
        for (Runnable answer : waiting) {
            handler.post(answer);
        }
        waiting.clear();
    }
}
