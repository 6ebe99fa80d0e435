/*
 * A RelativeLayout that reports each size change to one optional listener, calling it before the
 * base class handles the change.
 */
package com.obbetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
    private ISizeChanged mListener;
    
    public interface ISizeChanged {
        public void onMyRelativeLyoutSizeChanged(int a_Width, int a_Height, int a_OldWidth, int a_OldHeight);
    }

    public MyRelativeLayout(Context a_Context) {
        super(a_Context);
    }

    public MyRelativeLayout(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
    }
    
    /**
     * Replaces any earlier listener; null stops the reports.
     */
    public void setListener(ISizeChanged a_Listener) {
        mListener = a_Listener;
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (mListener != null) {
            // Passes the new width and height, then the old ones, as onSizeChanged received them.
            mListener.onMyRelativeLyoutSizeChanged(w, h, oldw, oldh);
        }

        super.onSizeChanged (w, h, oldw, oldh);
    }
}
