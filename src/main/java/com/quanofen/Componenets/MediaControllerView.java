/*
 * A three-button playback bar whose middle button toggles between play and pause. Taps are
 * forwarded to a `MediaControllerListener`, and nothing happens until one is set. The icon is
 * switched by `pauseMode()` and `playMode()`, which callers can also invoke to keep the bar in
 * step with the player.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quanofen.R;

public class MediaControllerView extends FrameLayout implements View.OnClickListener {
    MediaControllerListener mediaControllerListener;
    View rewind;
    View fastForward;
    ImageView pause;
    /**
     * Decides which callback the middle button fires next; it starts false, so the first tap fires
     * `pauseBtnPressed` and switches to play mode.
     */
    boolean isPlayMode;

    public MediaControllerView(@NonNull Context context) {
        super(context);
        initView();
    }

    public MediaControllerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MediaControllerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setMediaControllerListener(MediaControllerListener mediaControllerListener) {
        this.mediaControllerListener = mediaControllerListener;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.media_controller_view, this);
        rewind = findViewById(R.id.mediaController_rewind);
        fastForward = findViewById(R.id.mediaController_fastForward);
        pause = findViewById(R.id.mediaController_pause);
        isPlayMode = false;

        rewind.setOnClickListener(this);
        fastForward.setOnClickListener(this);
        pause.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Without a listener, taps are ignored and the toggle state does not change.
        if (mediaControllerListener == null) {
            return;
        }

        if (view == rewind) {
            mediaControllerListener.backBtnPressed();
        } else if (view == fastForward) {
            mediaControllerListener.nextBtnPressed();
        } else {
            if(isPlayMode){
                mediaControllerListener.playBtnPressed();
                pauseMode();
            } else {
                mediaControllerListener.pauseBtnPressed();
                playMode();
            }
        }
    }

    /**
     * Clears the flag and sets the `pause_player` icon; the next middle tap then fires
     * `pauseBtnPressed`.
     */
    public void pauseMode(){
        isPlayMode = false;
        pause.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.pause_player));
    }

    /**
     * Sets the flag and the `pause` icon; the next middle tap then fires `playBtnPressed`.
     */
    public void playMode(){
        isPlayMode = true;
        pause.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.pause));
    }
}
