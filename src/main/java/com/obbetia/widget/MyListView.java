/*
 * Brackets the list's drawing with listener calls: dispatchDraw reports the start and end of a
 * whole pass, and drawChild, which runs inside it once per child drawn, reports each child. A
 * listener thus sees begin, then each child's begin and end, then end.
 */
package com.obbetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that tells a listener when it draws itself and each of its children.
 */
public class MyListView extends ListView {

    public interface DrawingListener {
        void onBeginDrawing(MyListView a_ListView);

        void onEndDrawing(MyListView a_ListView);

        void onBeginDrawingChild(MyListView a_ListView, View a_Child);

        void onEndDrawingChild(MyListView a_ListView, View a_Child);
    }

    private DrawingListener mDrawingListener;

    public MyListView(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
    }

    public void setDrawingListener(DrawingListener a_Listener) {
        mDrawingListener = a_Listener;
    }

    @Override
    protected void dispatchDraw(Canvas a_Canvas) {
        // Each call is skipped while no listener is set.
        if (mDrawingListener != null) {
            mDrawingListener.onBeginDrawing(this);
        }
        super.dispatchDraw(a_Canvas);
        if (mDrawingListener != null) {
            mDrawingListener.onEndDrawing(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas a_Canvas, View a_Child, long a_DrawingTime) {
        if (mDrawingListener != null) {
            mDrawingListener.onBeginDrawingChild(this, a_Child);
        }
        // The super result, whether the child needs drawing again, is returned unchanged.
        boolean more = super.drawChild(a_Canvas, a_Child, a_DrawingTime);
        if (mDrawingListener != null) {
            mDrawingListener.onEndDrawingChild(this, a_Child);
        }
        return more;
    }
}
