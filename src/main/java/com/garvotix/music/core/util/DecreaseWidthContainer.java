/*
 * A FrameLayout that measures its children in a width smaller than the one offered, by a fixed
 * pixel amount set in XML.
 */
package com.garvotix.music.core.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvotix.music.R;

public class DecreaseWidthContainer extends FrameLayout {

    int decreaseW;

    public DecreaseWidthContainer(Context context) {
        this(context, null);
    }

    public DecreaseWidthContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecreaseWidthContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DecreaseWidthContainer);
        // Index 0 is the first attribute of the DecreaseWidthContainer styleable. Without it the
        // reduction is 0 and the view measures like a plain FrameLayout.
        decreaseW = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An unspecified width has no size to shrink, so it is passed through unchanged.
        // Otherwise, 400 px AT_MOST with a 48 px reduction is measured as 352 px in the same mode.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec) - decreaseW;
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, widthMode), heightMeasureSpec);
        }
    }
}
