package com.quanofen.Componenets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

/**
 * The volume bar of VolumeSeekbar; getPosition() gives the value where the thumb is.
 */
public class SeekBarWithGradient extends CrystalSeekbar {

    /**
     * The attribute constructor lets layouts inflate this volume bar from XML.
     */
    public SeekBarWithGradient(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
