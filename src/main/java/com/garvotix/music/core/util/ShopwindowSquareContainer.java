/*
 * A LinearLayout whose height comes from its parent and whose width is taken from a child
 * container. The container's height is the full height minus one and a half title heights. The
 * title is then stretched to the container's width.
 */
package com.garvotix.music.core.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import tj.tcell.music.R;

public class ShopwindowSquareContainer extends LinearLayout {
    View title;
    View container;

    public ShopwindowSquareContainer(Context context) {
        super(context);
    }

    public ShopwindowSquareContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShopwindowSquareContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both children must exist under these ids, because onMeasure uses them without checks.
        container = findViewById(R.id.container);
        title = findViewById(androidx.media.R.id.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        title.measure(0, 0);
        // Example: a height of 600 with a 41 px title gives 600 - 61.5 = 538.5, truncated to 538.
        int measuredHeight = (int) (h - title.getMeasuredHeight() * 1.5);
        container.measure(0, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        int w = container.getMeasuredWidth();
        title.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(title.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }


}
