/*
 * Drawable that paints an optional bitmap at the top-left of its bounds, then a rounded rectangle
 * inset by padding, filled with a solid color or a vertical gradient. Padding is given in dp and
 * kept in pixels. The paint starts white; setColor restores a solid fill, while
 * setLinearGradientColor only stores two colors for draw to turn into a shader.
 */
package com.obbetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class BckDrawable extends Drawable {

	private Paint mPaint;
	private final RectF mRect = new RectF();
	private float mPaddingHorizontalLeft;
	private float mPaddingHorizontalRight;
	private float mPaddingVerticalBottom;
	private float mPaddingVerticalTop;
	private float mCornerRadius;
	private int mFirstColor;
	private int mLastColor;
	private Bitmap mImageBackground;
	
	/**
	 * One horizontal value serves left and right, one vertical value top and bottom; at density
	 * 1.5, 10 dp becomes 15 px per side.
	 */
	public BckDrawable(Context a_Context, float a_PaddingHorizontal, float a_PaddingVertical, float a_CornerRadius) {
		final DisplayMetrics metrics = a_Context.getResources().getDisplayMetrics();
		mPaddingHorizontalLeft = a_PaddingHorizontal * metrics.density;
		mPaddingHorizontalRight = mPaddingHorizontalLeft;
		mPaddingVerticalBottom = a_PaddingVertical * metrics.density;
		mPaddingVerticalTop = mPaddingVerticalBottom;
		// Kept unscaled, unlike the padding, so the radius is in pixels.
		mCornerRadius = a_CornerRadius;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setColor(Color.WHITE);
	}
	
	public BckDrawable(Context a_Context, float a_PaddingHorizontalLeft, float a_PaddingHorizontalRight, float a_PaddingVerticalTop , float a_PaddingVerticalBottom, float a_CornerRadius) {
		final DisplayMetrics metrics = a_Context.getResources().getDisplayMetrics();
		mPaddingHorizontalLeft = a_PaddingHorizontalLeft * metrics.density;
		mPaddingHorizontalRight = a_PaddingHorizontalRight * metrics.density;
		mPaddingVerticalBottom = a_PaddingVerticalBottom * metrics.density;
		mPaddingVerticalTop = a_PaddingVerticalTop * metrics.density;
		mCornerRadius = a_CornerRadius;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setColor(Color.WHITE);
	}
	
	/**
	 * Making both colors equal stops draw from building a gradient shader, and dropping the shader
	 * lets the solid color show.
	 */
	public void setColor(int a_Color) {
		mFirstColor = a_Color;
		mLastColor = a_Color;
		mPaint.setShader(null);
		mPaint.setColor(a_Color);
	}
	
	public void setLinearGradientColor(int a_First, int a_Last) {
		mFirstColor = a_First;
		mLastColor = a_Last;
	}
	
	public void setBackground(Bitmap a_Bitmap) {
		// Only the reference is kept; draw paints the bitmap at its own size, not scaled to the
		// bounds.
		mImageBackground = a_Bitmap;
	}

	@Override
	public void draw(Canvas a_Canvas) {
		final Rect rect = getBounds();

			final RectF rectF = mRect;
			if (mFirstColor != mLastColor) {
				// The gradient spans the inset rectangle. For example, 100 px bounds with 10 px
				// top and bottom padding give an 80 px ramp from y = 10.
				mPaint.setShader(new LinearGradient(
						0, rect.top + mPaddingVerticalTop,
						0, rect.bottom - mPaddingVerticalBottom,
						mFirstColor, mLastColor, 
						Shader.TileMode.CLAMP));
			}
			// Drawn before the rectangle, so where the fill is opaque the bitmap shows only
			// outside the inset area.
			if( mImageBackground != null) {
				a_Canvas.drawBitmap(mImageBackground, 
						rect.left, 
						rect.top, 
						null);
			}
			
			rectF.set(
					rect.left + mPaddingHorizontalLeft, 
					rect.top + mPaddingVerticalTop, 
					rect.right - mPaddingHorizontalRight, 
					rect.bottom - mPaddingVerticalBottom);
		
			a_Canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, mPaint);
	}

	/**
	 * Reported translucent for any color, since the padding and corners leave pixels unpainted.
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Alpha and color filter calls are ignored; color comes only from setColor and
	 * setLinearGradientColor.
	 */
	@Override
	public void setAlpha(int a_Alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter a_Cf) {
	}
	
	

}
