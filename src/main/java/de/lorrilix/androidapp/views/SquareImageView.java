/*
 * Measures like a normal ImageView, then replaces the measured height with the measured width, so
 * the view is always square whatever height spec it was given.
 */
package de.lorrilix.androidapp.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView as high as it is wide.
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
