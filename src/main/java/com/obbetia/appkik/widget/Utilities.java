/*
 * Produces icon-sized copies of drawables and bitmaps, reading the size from R.dimen.app_icon_size
 * on every call. createIconThumbnail scales a FastBitmapDrawable's bitmap through
 * createBitmapThumbnail and paints any other drawable into a new square bitmap. Either way the
 * result is wrapped in a new BitmapDrawable.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obbetia.appkik.R;
import com.obbetia.widget.FastBitmapDrawable;

/**
 * Icons at the launcher's icon size (R.dimen.app_icon_size). The given icons are left unchanged.
 */
public final class Utilities {

    /**
     * Returns a new drawable of the icon size that shows a_Icon.
     */
    public static Drawable createIconThumbnail(Drawable a_Icon, Context a_Context) {
        Bitmap bitmap;
        if (a_Icon instanceof FastBitmapDrawable) {
            bitmap = createBitmapThumbnail(((FastBitmapDrawable) a_Icon).getBitmap(), a_Context);
        } else {
            int size = a_Context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The icon's bounds are saved and put back after drawing, so a drawable also shown
            // elsewhere keeps its layout.
            Rect bounds = a_Icon.copyBounds();
            a_Icon.setBounds(0, 0, size, size);
            a_Icon.draw(new Canvas(bitmap));
            a_Icon.setBounds(bounds);
        }
        return new BitmapDrawable(a_Context.getResources(), bitmap);
    }

    /**
     * Returns a_Bitmap scaled to the icon size.
     */
    public static Bitmap createBitmapThumbnail(Bitmap a_Bitmap, Context a_Context) {
        int size = a_Context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        // Width and height are both forced to size, so a non-square bitmap is stretched: 100x50
        // with a size of 48 becomes 48x48.
        return Bitmap.createScaledBitmap(a_Bitmap, size, size, true);
    }
}
