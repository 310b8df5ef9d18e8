package com.valvotia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws its own content inside its padding. Subclasses report the size of that
 * content; onMeasure resolves it, plus padding, against the measure specs.
 */
abstract class LyricsBaseView extends View {
    LyricsBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    /**
     * Content size including padding, as last measured.
     */
    protected abstract int getMeasuredContentWidth();

    protected abstract int getMeasuredContentHeight();

    protected int getMinimumContentWidth() {
        return getSuggestedMinimumWidth();
    }

    protected int getMinimumContentHeight() {
        return getSuggestedMinimumHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(getMeasuredContentWidth(), getMinimumContentWidth());
        int height = Math.max(getMeasuredContentHeight(), getMinimumContentHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
