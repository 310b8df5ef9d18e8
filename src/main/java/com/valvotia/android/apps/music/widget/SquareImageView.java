/*
 * An ImageView whose measured size keeps a set ratio. In stretch mode 0 the width comes from
 * normal measuring and the height is width times ratio. In any other mode the height is measured
 * and the width is height times ratio. A dimension the parent fixes exactly is kept as measured.
 * Ratio and mode come from layout attributes and can be changed later through the setters, which
 * request a new layout.
 */
package com.valvotia.android.apps.music.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.welmerex.ValvoTia.R;

public class SquareImageView extends ImageView {

    private float ratio = 1f;
    private int stretchMode;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView);
        float ratio = 1f;
        int stretchMode = 0;
        // Without styled attributes the defaults are kept: ratio 1 and mode 0.
        if (a != null) {
            ratio = a.getFloat(0, 1f);
            stretchMode = a.getInt(1, 0);
            a.recycle();
        }
        setRatio(ratio);
        setStretchMode(stretchMode);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so that getMeasuredWidth and getMeasuredHeight hold the
        // normal measurement the ratio is applied to.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMeasure;
        int heightMeasure;

        if (this.stretchMode == 0) {
            // by width
            // set width based on standard, and height to ratio
            widthMeasure = getMeasuredWidth();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                heightMeasure = getMeasuredHeight();
            }
            else {
                // Example: width 200 and ratio 1.5 give height 300; the cast drops any fraction.
                heightMeasure = (int) (widthMeasure * this.ratio);
            }
        }
        else {
            // by height
            // set height based on standard, and width to ratio
            heightMeasure = getMeasuredHeight();
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                widthMeasure = getMeasuredWidth();
            }
            else {
                widthMeasure = (int) (heightMeasure * this.ratio);
            }
        }
        setMeasuredDimension(widthMeasure, heightMeasure);
    }

    public void setRatio(float ratio) {
        // A new layout is requested only when the value really changes, so the constructor's
        // default values trigger none.
        if(ratio != this.ratio) {
            this.ratio = ratio;
            requestLayout();
        }
    }

    public void setStretchMode(int value) {
        if (this.stretchMode != value) {
            this.stretchMode = value;
            requestLayout();
        }
    }

    public float getRatio() {
        return ratio;
    }

    public int getStretchMode() {
        return stretchMode;
    }
}
