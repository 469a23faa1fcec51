/*
 * Wraps a gradient seekbar from a layout as a volume control. Callers set its maximum and current
 * level, read the level back, and register a change listener that is passed straight to the inner
 * seekbar. Unlike the song scrubber, touches are not blocked, so the user can drag it.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.quanofen.R;

public class VolumeSeekbar extends FrameLayout {
    SeekBarWithGradient seekbar;
    public VolumeSeekbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public VolumeSeekbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VolumeSeekbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.volume_seekbar, this);
        seekbar = (SeekBarWithGradient) findViewById(R.id.volumeSeekbar_seekbar);

    }

    public void setMaxVolume(int volume) {
        seekbar.setMaxValue(volume).apply();
    }

    public void setProgress (int volume) {
        seekbar.setMinStartValue(volume).apply();
    }

    /**
     * The bar's position is cast to int, which drops any fraction, so 7.8 reads as 7.
     */
    public int getVolume () {
        return (int) seekbar.getPosition();
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener l) {
        seekbar.setOnSeekbarChangeListener(l);
    }
}
