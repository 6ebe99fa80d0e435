/*
 * A view that paints bitmaps at fixed positions over its own content. Each addIcon call holds the
 * new icon in mPendingIcon and moves the previously held one into mIcons, which onDraw paints in
 * insertion order. The newest icon therefore stays undrawn until another icon is added.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class DrawIconsView extends View {
    private LinkedList<IconInf> mIcons;
    private IconInf mPendingIcon;

    public DrawIconsView(Context a_Context) {
        super(a_Context);
        init();
    }

    public DrawIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawIconsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mIcons = new LinkedList<IconInf>();
    }

    @Override
    protected void onDraw(Canvas a_Canvas) {
        for (IconInf icon: mIcons) {
            // Positions are in view pixels, and a null paint draws the bitmap unmodified.
            a_Canvas.drawBitmap(icon.Icon, icon.Pos.x, icon.Pos.y, null);
        }
        super.onDraw(a_Canvas);
    }

    public void addIcon(Bitmap a_Icon, PointF a_Pos) {
        if (mPendingIcon != null) {
            mIcons.add(mPendingIcon);
        }
        mPendingIcon = new IconInf(a_Icon, a_Pos);
        invalidate();
    }

    public class IconInf {
        Bitmap Icon;
        PointF Pos;

        public IconInf(Bitmap a_Icon, PointF a_Pos) {
            this.Icon = a_Icon;
            this.Pos = a_Pos;
        }
    }
}
