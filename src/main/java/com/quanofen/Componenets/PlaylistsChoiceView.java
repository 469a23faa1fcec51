/*
 * Builds an overlay panel from a layout where the user picks a music source, then fires an event
 * when finished. Choosing the device-music row reveals the done control and marks its icon as
 * selected, and tapping done posts a CallRadioEvent on the default EventBus. show and hide fade
 * the panel in and out and share one flag that is true while either fade runs, so hide does
 * nothing until a running fade has ended.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanofen.Helpers.eventBusClasses.CallRadioEvent;
import com.quanofen.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class PlaylistsChoiceView extends FrameLayout implements View.OnClickListener {

    private SharedPreferences sp;
    private JSONArray arrayMusic;

    /**
     * True from the start to the end of a fade; hide checks it so a second fade cannot begin over
     * one already running.
     */
    private boolean mAnimProgFlag;
    private RelativeLayout mDoneTextView,mDeviceMusic;
    private ImageView imgLocalMusic;
    private RelativeLayout mYoutubeCard;
    private RelativeLayout mSpotifyCard;

    public PlaylistsChoiceView(@NonNull Context context) {
        super(context);
        initView();
    }

    public PlaylistsChoiceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlaylistsChoiceView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.playlist_choice_view, this);
        mAnimProgFlag = false;
        mDoneTextView = (RelativeLayout) findViewById(R.id.playlistChoiceView_doneTextView);

        mDeviceMusic = (RelativeLayout) findViewById(R.id.rl_local_music);
        imgLocalMusic = (ImageView) findViewById(R.id.img_local_music);
        mDeviceMusic.setOnClickListener(this);

        mDoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /// All done.
                EventBus.getDefault().post(new CallRadioEvent());
            }
        });
    }

    /**
     * False for both INVISIBLE and GONE, and hide leaves the panel GONE.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        // A clickable frame consumes touches its children do not take, so taps on the panel do not
        // reach views behind it.
        setClickable(true);
        setVisibility(VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimProgFlag = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimProgFlag = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(fadeIn);
    }

    public void hide() {
        // Skipped when already hidden or mid-fade; for example, hide called during show's fade-in
        // returns at once and the panel stays visible.
        if (getVisibility() == VISIBLE && !mAnimProgFlag) {
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mAnimProgFlag = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimProgFlag = false;
                    // Visibility changes only after the fade-out ends, so the panel stays drawn
                    // through the whole animation.
                    setVisibility(GONE);
                    fadeOut.setAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            startAnimation(fadeOut);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the device-music row is registered here; the done control has its own listener, so
        // other ids fall through.
        switch (v.getId()) {
            case R.id.rl_local_music:
                mDoneTextView.setVisibility(VISIBLE);
                imgLocalMusic.setBackground(getResources().getDrawable(R.drawable.local_music_selected));
                break;
        }
    }
}
