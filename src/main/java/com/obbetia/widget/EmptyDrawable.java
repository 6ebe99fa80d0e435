/*
 * A Drawable that draws nothing and ignores alpha and colour filter, so whatever holds it shows
 * nothing.
 */
package com.obbetia.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class EmptyDrawable extends Drawable {

    @Override
    public void draw(Canvas a_Canvas) {
    }

    @Override
    public int getOpacity() {
        // Unknown opacity, since nothing is drawn.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int a_Alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter a_Cf) {
    }

}
