/*
 * Drawable that fills its bounds, inset by padding on each side, with a rounded rectangle of one
 * solid color.
 */
package com.obbetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class BListSelector extends Drawable {
	
	private Paint mPaint;
	private final RectF mRect = new RectF();
	private float mPaddingLeft;
	private float mPaddingRight;
	private float mPaddingTop;
	private float mPaddingBottom;
	
	public BListSelector() {
		
	}
	
	public BListSelector(Context a_Context, int a_Color, int a_PaddingLeft, int a_PaddingRight, int a_PaddingTop, int a_PaddingBottom) {
		final DisplayMetrics metrics = a_Context.getResources().getDisplayMetrics();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setColor(a_Color);
		// Padding arguments are in dp and turned into pixels once here: at density 2, a padding of
		// 4 becomes 8 px.
		mPaddingLeft = a_PaddingLeft * metrics.density;
		mPaddingRight = a_PaddingRight * metrics.density;
		mPaddingTop = a_PaddingTop * metrics.density;
		mPaddingBottom = a_PaddingBottom * metrics.density;
	}
	
	public void setColor(int a_Color) {
		if (mPaint == null) mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(a_Color);
	}

	@Override
	public void draw(Canvas a_Canvas) {
		// An instance made with the no-argument constructor has no paint and draws nothing until
		// setColor.
		if (mPaint != null) {
			final Rect rect = getBounds();
			final RectF rectF = mRect;
			rectF.set(
					rect.left + mPaddingLeft, 
					rect.top + mPaddingTop, 
					rect.right - mPaddingRight, 
					rect.bottom - mPaddingBottom);
			// The 6 px corner radius is fixed and not scaled by density.
			a_Canvas.drawRoundRect(rectF, 6f, 6f, mPaint);
		}
	}

	@Override
	public int getOpacity() {
		// Reported translucent for every color; the corners and padding leave part of the bounds
		// unpainted.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Alpha and color filter calls are ignored; only setColor changes the paint.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
