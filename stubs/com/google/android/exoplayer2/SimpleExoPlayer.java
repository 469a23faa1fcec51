// Stand-in for ExoPlayer 2.7's SimpleExoPlayer: streams the source's URL with android.media.MediaPlayer and reports its states to the listeners.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Context context;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private int state = STATE_IDLE;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Replaces what was playing with the source; it starts once buffered if play-when-ready is set. */
    public void prepare(MediaSource source) {
        release();
        MediaPlayer player = mediaPlayer = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(mp -> {
            if (playWhenReady) {
                mp.start();
            }
            setState(STATE_READY);
        });
        player.setOnCompletionListener(mp -> setState(STATE_ENDED));
        player.setOnErrorListener((mp, what, extra) -> {
            fail(new IOException("MediaPlayer error " + what + ", " + extra));
            return true;
        });
        try {
            player.setDataSource(context, source.getUri());
            player.prepareAsync();
            setState(STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        setState(state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void stop() {
        release();
        setState(STATE_IDLE);
    }

    /**
     * Unlike ExoPlayer, whose released player must not be used again, this one can be prepared
     * again, and listeners are not told of the move to idle.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = STATE_IDLE;
    }

    private void fail(Exception cause) {
        release();
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(new ExoPlaybackException(cause));
        }
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        this.state = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
