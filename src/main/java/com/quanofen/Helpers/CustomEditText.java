package com.quanofen.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText used for the login fields; inflated from XML.
 */
public class CustomEditText extends EditText {

    /**
     * Only the XML-inflation constructor is provided, so this field is created from layouts.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
