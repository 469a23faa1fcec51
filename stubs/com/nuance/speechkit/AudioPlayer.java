// Stand-in for Nuance SpeechKit's AudioPlayer: plays queued Audio one at a time (speech through TextToSpeech, raw PCM through AudioTrack) and reports begin and finish.
package com.nuance.speechkit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.LinkedList;
import java.util.Queue;

public class AudioPlayer {

    public interface Listener {
        void onBeginPlaying(AudioPlayer player, Audio audio);

        void onFinishedPlaying(AudioPlayer player, Audio audio);
    }

    private final Session session;
    private final Queue<Audio> queue = new LinkedList<>();
    private Listener listener;
    private Audio current;
    private String playId;
    private int played;
    private AudioTrack track;

    final UtteranceProgressListener progress = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            session.handler.post(() -> finished(utteranceId));
        }

        @Override
        public void onError(String utteranceId) {
            session.handler.post(() -> finished(utteranceId));
        }
    };

    AudioPlayer(Session session) {
        this.session = session;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Queues the audio; it plays after those before it. */
    public void playAudio(Audio audio) {
        queue.add(audio);
        play();
    }

    /** Starts the queue if nothing is playing. */
    public void play() {
        session.handler.post(this::next);
    }

    /** Empties the queue and cuts the playing audio short; its onFinishedPlaying still comes. */
    public void stop() {
        queue.clear();
        session.tts.stop();
        if (current != null) {
            finished(playId);
        }
    }

    private void next() {
        if (current != null || queue.isEmpty()) {
            return;
        }
        Audio audio = current = queue.poll();
        String id = playId = "speechkit-" + (++played);
        if (listener != null) {
            listener.onBeginPlaying(this, audio);
        }
        if (current != audio) {
            return; // stopped by the listener
        }
        if (audio.text != null) {
            session.tts.setLanguage(audio.locale);
            if (session.tts.speak(audio.text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
                finished(id);
            }
        } else if (audio.pcm.length > 0) {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, audio.format.sampleRate,
                    audio.format.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, audio.pcm.length, AudioTrack.MODE_STATIC);
            track.write(audio.pcm, 0, audio.pcm.length);
            track.play();
            session.handler.postDelayed(() -> finished(id),
                    audio.pcm.length * 1000L / (2L * audio.format.channels * audio.format.sampleRate));
        } else {
            finished(id);
        }
    }

    private void finished(String id) {
        if (current == null || !id.equals(playId)) {
            return;
        }
        Audio audio = current;
        current = null;
        if (track != null) {
            track.release();
            track = null;
        }
        if (listener != null) {
            listener.onFinishedPlaying(this, audio);
        }
        next();
    }
}
