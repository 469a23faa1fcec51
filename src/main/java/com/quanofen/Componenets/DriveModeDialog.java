/*
 * Shows a full-screen drive-mode overlay with a clock, weather views and the current song, plus an
 * optional progress scrubber. The constructors inflate the layout, and the setup methods later
 * change these views. show and hide fade the overlay in and out, and two flags guard against
 * overlapping animations. Tapping the overlay asks whether to leave drive mode. Choosing the
 * passenger option increments the pager activity's distraction counter and hides the overlay, and
 * when the fade-out ends the fragment's app mode is set to stop.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.Constants;
import com.quanofen.R;

import java.util.Calendar;

public class DriveModeDialog extends FrameLayout {
    TextView artistTextView, songTextView;
    SongScrubber scrubber;
    public TextView textViewDegrees;
    private RelativeLayout rlDriveMode;
    public ImageView imgWeather;
    /**
     * True from the start to the end of either fade; hide refuses to start while it is set.
     */
    boolean mAnimProgFlag = false;
    /**
     * Set only when the fade-in finishes and cleared when the fade-out finishes, so a show call
     * during a running fade-in starts it again.
     */
    boolean mAlreadyOpened = false;

    public DriveModeDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    public DriveModeDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public DriveModeDialog(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor calls this, so the layout must contain each id looked up here before any
     * setup method runs.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_drivemode, this);
        textViewDegrees = findViewById(R.id.tv_degree_drive);
        artistTextView = findViewById(R.id.driveDialog_artistText);
        songTextView = findViewById(R.id.driveDialog_songText);
        scrubber = findViewById(R.id.driveDialog_songScrubber);
        imgWeather = findViewById(R.id.img_sun_driver);
        rlDriveMode = findViewById(R.id.rl_drivemode);


        scrubber.setClickable(false);

        Calendar cal = Calendar.getInstance();
        String hr = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        // Pads hour and minute to two digits, so 9:05 shows as "09:05". The time is read once
        // here, and this class never refreshes it.
        if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
            hr = "0" + hr;
        }

        String min = String.valueOf(cal.get(Calendar.MINUTE));
        if (cal.get(Calendar.MINUTE) < 10) {
            min = "0" + min;
        }
        ((TextView) findViewById(R.id.tv_clock_drive)).setText(hr + ":" + min);

        artistTextView.setText("");
        songTextView.setText("");
        // Selected state is what lets a marquee-ellipsized TextView scroll long titles.
        songTextView.setSelected(true);

        // The alert cannot be cancelled, so one of its two buttons must be chosen to dismiss it.
        rlDriveMode.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.exit_drive_mode_alert_title)
                    .setMessage(R.string.exit_drive_mode_alert_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.passenger_button_title,
                            (dialog, id) -> {
                                //  Passenger: count the distraction and leave drive mode
                                PagerActivity.instance().distracted++;
                                // The passenger path hides the overlay; its fade-out end handler
                                // then sets the app mode to stop.
                                hide();
                                dialog.cancel();
                            })
                    .setNegativeButton(R.string.ok,
                            (dialog, id) -> {
                                //  Stay in drive mode
                                dialog.cancel();

                            });
            //Creating dialog box
            AlertDialog  dialog = builder.create();
            //Tint both buttons with the accent color
            dialog.setOnShowListener(arg0 -> {
                // The dialog's buttons exist only once it is shown, which is why they are tinted
                // in the show listener.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            });

            dialog.show();
        });
    }

    public void setupSongInfo(String artist, String song, boolean hideScrubber) {
        if (hideScrubber) {
            scrubber.setVisibility(GONE);
        } else {
            scrubber.setVisibility(VISIBLE);
        }

        // Selection is set again with the new text so the marquee keeps running.
        songTextView.setSelected(true);
        artistTextView.setText(artist);
        songTextView.setText(song);
    }

    public void setupQuanofenMode() {
        scrubber.setVisibility(VISIBLE);
    }

    public void setupSatMode() {
        scrubber.setVisibility(GONE);
    }



    public void setupScrubber(String left, String right, int pos) {
        scrubber.setLeftTime(left);
        scrubber.setRightTime(right);
        scrubber.setScubberPosition(pos);
    }

    public void setupScrubberMax(int max) {
        scrubber.setScrubberMax(max);
    }


    /**
     * Returns false for both INVISIBLE and GONE, and still true while a fade-out runs, since GONE
     * is set only when that animation ends.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Ignored once a fade-in has completed, until a fade-out resets the flag.
        if (!mAlreadyOpened) {
            setClickable(true);
            setVisibility(VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mAnimProgFlag = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimProgFlag = false;
                    mAlreadyOpened = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(animation);
        }
    }

    public void hide() {
        // Skipped when the view is already hidden or any fade is running, so a hide during the
        // fade-in is dropped and the overlay stays.
        if(getVisibility() == VISIBLE && !mAnimProgFlag) {

            final Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mAnimProgFlag = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAlreadyOpened = false;
                    mAnimProgFlag = false;
                    // Visibility changes only after the fade finishes, so the animation stays
                    // visible until its end.
                    setVisibility(GONE);
                    fadeOut.setAnimationListener(null);
                    QuanofenFragment.instance().setApp_mode(Constants.APP_MODE.STOP);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(fadeOut);




        }
    }
}
