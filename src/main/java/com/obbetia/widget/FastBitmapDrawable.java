package com.obbetia.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Draws a bitmap from 0,0 of the canvas, optionally centered. A map keyed by state flags can swap
 * in another bitmap.
 */
public class FastBitmapDrawable extends Drawable {
    /**
     * Bit flags OR-ed into the state map key. Checked and pressed together give key 3.
     */
    public static final int STATE_CHECKED = 1;
    public static final int STATE_PRESSED = 1 << 1;
    public static final int STATE_FOCUS = 1 << 2;
    public static final int STATE_SELECTED = 1 << 3;

    private Bitmap mBitmap;
    private boolean mCenterVertical;
    private boolean mCenterHorizontal;
    private SparseArray<Bitmap> mBitmaps;
    private int mSupportedFlags;
    private boolean mMultiplexed;

    /**
     * Simple constructor to use when drawable is only used to draw a bitmap.
     * @param a_Bitmap
     */
    public FastBitmapDrawable(Bitmap a_Bitmap) {
        this(a_Bitmap, false);
    }

    /**
     * Constructor to use when drawable is only used to draw a bitmap.
     * @param a_Bitmap
     * @param a_Center Should bitmap be centered in the ImageView
     */
    public FastBitmapDrawable(Bitmap a_Bitmap, boolean a_Center) {
        mBitmap = a_Bitmap;
        mCenterVertical = a_Center;
        mCenterHorizontal = a_Center;
    }

    /**
     * Simple constructor to use when drawable reacts when some events occur.
     * @param a_DefaultBitmap Bitmap to use in case event has no need of special bitmap
     * @param a_StateBitmap Table of bitmaps in each column is associated (or not) to the correct event
     * @param a_SupportedFlags Flag events accepted by the Drawable
     * @param a_Multiplexed Can we have more than one drawable selected at a time
     * @param a_CenterVertical If bitmap size is smaller than the place where it should draw, 
     * should it be centered vertically
     * @param a_CenterHorizontal If bitmap size is smaller than the place where it should draw, 
     * should it be centered horizontally
     */
    public FastBitmapDrawable(Bitmap a_DefaultBitmap, SparseArray<Bitmap> a_StateBitmap, int a_SupportedFlags, boolean a_Multiplexed,
            boolean a_CenterVertical, boolean a_CenterHorizontal) {
        mCenterVertical = a_CenterVertical;
        mCenterHorizontal = a_CenterHorizontal;

        mBitmaps = a_StateBitmap;
        mBitmap = a_DefaultBitmap;
        mSupportedFlags = a_SupportedFlags;
        mMultiplexed = a_Multiplexed;
    }

    @Override
    protected boolean onStateChange(int[] a_NewState) {
        // Requests a redraw on state changes only when per-state bitmaps exist.
        return mBitmaps != null;
    }

    @Override
    public void draw(Canvas a_Canvas) {
        int flags, i;
        Bitmap bmp;
        Rect drawBounds = getBounds();

        if (mBitmaps != null) {
            int stateSet[] = getState();
            flags = 0;
            // Only states also present in mSupportedFlags count toward the key.
            for (i = 0; i < stateSet.length; i++) {
                if (stateSet[i] == android.R.attr.state_checked) {
                    if ((mSupportedFlags & STATE_CHECKED) > 0) {
                        flags |= STATE_CHECKED;
                    }
                } else if (stateSet[i] == android.R.attr.state_pressed) {
                    if ((mSupportedFlags & STATE_PRESSED) > 0) {
                        flags |= STATE_PRESSED;
                    }
                } else if (stateSet[i] == android.R.attr.state_focused) {
                    if ((mSupportedFlags & STATE_FOCUS) > 0) {
                        flags |= STATE_FOCUS;
                    }
                } else if (stateSet[i] == android.R.attr.state_selected) {
                    if ((mSupportedFlags & STATE_SELECTED) > 0) {
                        flags |= STATE_SELECTED;
                    }
                }
                
                // Without multiplexing, the first supported state found wins, so the key holds at
                // most one flag.
                if (!mMultiplexed && flags != 0) {
                    break;
                }
            }
            // A combination with no bitmap falls back to the default one. Flags 0 still looks up
            // key 0 first.
            bmp = mBitmaps.get(flags);
            if (bmp == null) {
                bmp = mBitmap;
            }
        } else {
            bmp = mBitmap;
        }

        // Centering applies only when mCenterVertical is set. An offset is added only on a side
        // where the bitmap is smaller. With bounds 100 wide and a bitmap 60 wide, left is 20.
        if (mCenterVertical) {
            float left = 0;
            float top = 0;
            int width = drawBounds.width();
            int height = drawBounds.height();
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();

            if (bmpWidth < width) {
                left = (width - bmpWidth) / 2.f;
            }
            if (bmpHeight < height) {
                top = (height - bmpHeight) / 2.f;
            }

            if (mCenterHorizontal) {
                a_Canvas.drawBitmap(bmp, left, top, null);
            } else {
                // Without horizontal centering, the bitmap is stretched to the full bounds width
                // at the vertical offset.
                drawBounds = new Rect(0, (int)top, width, (int)top + bmpHeight);
                a_Canvas.drawBitmap(bmp, null, drawBounds, null);
            }
        } else {
            a_Canvas.drawBitmap(bmp, 0, 0, null);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so getState() carries the view's states into draw.
        return true;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

}
