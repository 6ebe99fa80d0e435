/*
 * Forwards drawing, opacity, alpha and color filter to a wrapped drawable; the proxy's own bounds
 * are never passed on.
 */
package com.obbetia.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Draws and answers for another drawable. The target keeps its own bounds: callers set them on the
 * target directly.
 */
public class ProxyDrawable extends Drawable {

    private Drawable mProxy;

    /**
     * The target is fixed at construction; getProxy returns it so callers can set its bounds.
     */
    public ProxyDrawable(Drawable a_Target) {
        mProxy = a_Target;
    }

    public Drawable getProxy() {
        return mProxy;
    }

    @Override
    public void draw(Canvas a_Canvas) {
        // A null target makes every call a no-op, and getOpacity then reports TRANSPARENT.
        if (mProxy != null) {
            mProxy.draw(a_Canvas);
        }
    }

    @Override
    public int getOpacity() {
        return mProxy != null ? mProxy.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int a_Alpha) {
        if (mProxy != null) {
            mProxy.setAlpha(a_Alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter a_Filter) {
        if (mProxy != null) {
            mProxy.setColorFilter(a_Filter);
        }
    }
}
