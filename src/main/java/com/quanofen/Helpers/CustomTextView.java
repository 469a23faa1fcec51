package com.quanofen.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used in the language and navigation rows (item_child); inflated from XML.
 */
public class CustomTextView extends TextView {

    /**
     * Only the XML-inflation constructor is provided, so this view is created from layouts.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
