/*
 * Wraps a progress bar between two time labels to show playback position. Callers pass the label
 * texts as ready-made strings and move the bar with a position and a maximum, while the bar itself
 * cannot be dragged.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanofen.R;

public class SongScrubber extends FrameLayout {
    MyCustomBar scrubber;
    TextView leftText;
    TextView rightText;
    public SongScrubber(@NonNull Context context) {
        super(context);
        initView();
    }

    public SongScrubber(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SongScrubber(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.song_scrubber, this);
        scrubber = findViewById(R.id.songScrubber_scrubber);
        leftText = findViewById(R.id.songScrubber_leftTime);
        rightText = findViewById(R.id.songScrubber_rightTime);
        // The scrubber only displays progress; consume all touches
        scrubber.setOnTouchListener((view,event) -> true);
    }

    /**
     * Time strings are shown exactly as given, with no formatting here.
     */
    public void setRightTime(String time) {
        rightText.setText(time);
    }

    public void setLeftTime(String time) {
        leftText.setText(time);
    }

    /**
     * Position and maximum are plain numbers, so callers must give both in the same unit, for
     * example seconds for each.
     */
    public void setScubberPosition(int progress) {
        scrubber.setMinStartValue(progress).apply();
    }

    public void setScrubberMax (float totalTime) {
        scrubber.setMaxValue(totalTime).apply();
    }
}
