/*
 * View that draws a horizontal bar: a full-size rounded background, then a rounded foreground
 * whose width is the current value's share of the maximum. Each layer is a solid color or a
 * vertical two-color gradient. onMeasure stores the sizes onDraw uses, so drawing depends on a
 * measure pass first.
 */
package com.obbetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class Bar2DView extends View {

	private static final String TAG = "Bar2DView - ";
	private Paint mPaint;
	private Paint mBckPaint;
	private double mMax;
	private double mCurrent;
	private int mFirstColor;
	private int mLastColor;
	private int mBckFirstColor;
	private int mBckLastColor;
	private int mHeight;
	private int mWidth;
	
	public Bar2DView(Context a_Context) {
		super(a_Context);
		init();
	}

	public Bar2DView(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init();
	}

	public Bar2DView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init();
	}
	
	private void init() {
		mPaint = new Paint();
		mBckPaint = new Paint();
	}
	
	public void setMax(double a_Max) {
		mMax = a_Max;
	}
	
	public void setCurrent(double a_Current) {
		mCurrent = a_Current;
	}
	
	/**
	 * Clears any gradient shader so the solid color shows.
	 */
	public void setColor(int a_Color) {
		mFirstColor = a_Color;
		mLastColor = a_Color;
		mPaint.setShader(null);
		mPaint.setColor(mFirstColor);
	}
	
	/**
	 * Only stores the colors; onDraw builds the shader when they differ, and equal colors leave
	 * the paint as it was.
	 */
	public void setLinearGradientColor(int a_First, int a_Last) {
		mFirstColor = a_First;
		mLastColor = a_Last;
	}
	
	public void setBckColor(int a_Color) {
		mBckFirstColor = a_Color;
		mBckLastColor = a_Color;
		mBckPaint.setShader(null);
		mBckPaint.setColor(mBckFirstColor);
	}
	
	public void setBckLinearGradientColor(int a_First, int a_Last) {
		mBckFirstColor = a_First;
		mBckLastColor = a_Last;
	}
	
	@Override
	protected void onDraw(Canvas a_Canvas) {
		final RectF rect = new RectF();

		rect.left = 0;
		rect.top = 0;
		// Sizes come from onMeasure, not from getWidth or getHeight.
		rect.bottom = mHeight;
		rect.right = mWidth;
		if (mBckFirstColor != mBckLastColor) {
			mBckPaint.setShader(new LinearGradient(
					0, 0,
					0, mHeight, 
					mBckFirstColor, mBckLastColor, 
					Shader.TileMode.CLAMP));
		}
		a_Canvas.drawRoundRect(rect, 6f, 6f, mBckPaint);

		rect.left = 0;
		rect.top = 0;
		rect.bottom = mHeight;
		// Width scales linearly: 300 px wide, max 10 and current 4 give 120 px. A current above
		// max gives a width beyond the background.
		rect.right = (float) ((mWidth/mMax)*mCurrent);
		if (mFirstColor != mLastColor) {
			mPaint.setShader(new LinearGradient(
				0, 0, 
				0, mHeight, 
				mFirstColor, mLastColor, 
				Shader.TileMode.CLAMP));
		}
		a_Canvas.drawRoundRect(rect, 6f, 6f, mPaint);
		
	}

	@Override
	protected void onMeasure(int a_WidthMeasureSpec, int a_HeightMeasureSpec) {
		// The spec modes are not read; the view takes the size part of each spec as is.
		int widthSize = MeasureSpec.getSize(a_WidthMeasureSpec);
		int heightSize = MeasureSpec.getSize(a_HeightMeasureSpec);

		mHeight = heightSize;
		mWidth = widthSize;
		setMeasuredDimension(mWidth, mHeight);
	}
}
