/*
 * ImageView whose height follows its width times ratio or, with a nonzero stretch mode, whose
 * width follows its height times ratio. Both values are read from styled XML attributes at
 * construction and can be changed later through the setters. Each setter requests a new layout
 * only when the value actually changes.
 */
package jp.welmerex.ValvoTia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.welmerex.ValvoTia.StyleableAttrs;

/**
 *  正方形のImageView
 */
public class SquareImageView extends ImageView {
	private float ratio       = 1.0f;
	private int   stretchMode;
	
	public int getStretchMode() {
		return stretchMode;
	}
	
	public float getRatio() {
		return ratio;
	}
	
	public SquareImageView(Context context) {
		super(context);
		init(context, null);
	}
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Lets ImageView measure first, so getMeasuredWidth and getMeasuredHeight hold its results
		// before one side is overridden.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int measuredWidth;
		int measuredHeight;
		if (stretchMode == 0) {
			measuredWidth = getMeasuredWidth();
			// An EXACTLY height spec is kept. Otherwise width 300 with ratio 1.5 gives height 450.
			measuredHeight = MeasureSpec.getMode(heightMeasureSpec) ==
					         MeasureSpec.EXACTLY
					         ? getMeasuredHeight()
					         : (int) (measuredWidth * ratio);
		} else {
			measuredHeight = getMeasuredHeight();
			// Mirror case: width becomes measuredHeight × ratio unless the width spec is EXACTLY.
			measuredWidth = MeasureSpec.getMode(widthMeasureSpec) ==
					        MeasureSpec.EXACTLY
					        ? getMeasuredWidth()
					        : (int) (measuredHeight * ratio);
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	public void setRatio(float ratio) {
		if (ratio != this.ratio) {
			this.ratio = ratio;
			requestLayout();
		}
	}
	
	public void setStretchMode(int stretchMode) {
		if (this.stretchMode != stretchMode) {
			this.stretchMode = stretchMode;
			requestLayout();
		}
	}
	
	private void init(Context context, AttributeSet attrs) {
		//  ｘｍｌからの設定値をセットする
		TypedArray styled = context.obtainStyledAttributes(attrs, StyleableAttrs.SquareImageView);
		float      ratio;
		int        stretchMode;
		if (styled != null) {
			// ratio
			ratio = styled.getFloat(0, 1.0f);
			// stretch
			stretchMode = styled.getInt(1, 0);
			// recycle
			styled.recycle();
		}
		else
		{
			ratio       = 1.0f;
			stretchMode = 0;
		}
		setRatio(ratio);
		setStretchMode(stretchMode);
	}
}
