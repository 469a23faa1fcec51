/*
 * Lays out children like a RelativeLayout but always measures itself as a square, with the side
 * taken from the width constraint.
 */
package com.quanofen.Componenets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomCardView extends RelativeLayout
{
    public CustomCardView(Context context)
    {
        super(context);
    }

    public CustomCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The width spec is passed in both slots and the real height spec is dropped, so an exact
     * 300px width yields a 300px height.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                                    final int heightMeasureSpec)
    {
        /*
         * setting height same as width
         */
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
