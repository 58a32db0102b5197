package com.ls.iris.apps.recorder.ui.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView as tall as it is wide, for the cells of a colour grid.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
