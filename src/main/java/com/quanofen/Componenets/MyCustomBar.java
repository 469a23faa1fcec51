package com.quanofen.Componenets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

/**
 * The song progress bar of SongScrubber (display only: SongScrubber consumes its touches).
 */
public class MyCustomBar extends CrystalSeekbar {

    /**
     * The attribute constructor lets layouts inflate this bar from XML.
     */
    public MyCustomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
