/*
 * A horizontal row of child views that act as tabs, with a cursor drawable that slides beneath the
 * selected one. The first dispatchDraw sets this group as the click listener of every child and
 * places the cursor under the child chosen by setSelectedItem. A click then builds a 500 ms
 * translation from the old child's left edge to the new one's, which an AnimateDrawable paints on
 * later frames. Every dispatchDraw calls invalidate, so the group redraws continuously and the
 * animation keeps advancing.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.obbetia.appkik.R;
import com.obbetia.widget.AnimateDrawable;

public class ItemGroup extends LinearLayout implements View.OnClickListener {
    private final static String TAG = "ItemGroup - ";

    private Drawable mCursor;

    private int mCursorPadding;
    private int mSelectedItem = -1;

    private boolean mFirstDraw = true;

    private AnimateDrawable mDrawable;
    private int mOffset;

    public ItemGroup(Context context) {
        this(context, null);
    }

    public ItemGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mCursorPadding = getResources().getDimensionPixelSize(R.dimen.settings_cursor_padding);
        mCursor = getResources().getDrawable(R.drawable.m_nav_pointer);
    }

    @Override
    public void onClick(View a_View) {
        setCurrentItem(indexOfChild(a_View));
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Out-of-range indices are ignored. A valid index must be set before the first draw, because
     * mSelectedItem starts at -1 and that draw reads the selected child.
     */
    public void setSelectedItem(int a_Item) {
        if (a_Item < 0 || a_Item >= getChildCount()) {
            return;
        }
        mSelectedItem = a_Item;
    }

    @Override
    public void dispatchDraw(Canvas a_Canvas) {
        super.dispatchDraw(a_Canvas);
        if (mFirstDraw) {
            mFirstDraw = false;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                v.setOnClickListener(this);
            }

            View v = getChildAt(mSelectedItem);
            // Centres the cursor under the child and shifts it 2 px right: left 100, width 80 and
            // cursor 20 give 100 + 30 + 2 = 132. Its bottom sits mCursorPadding above the child's
            // bottom.
            int width = (v.getRight() - v.getLeft() - mCursor.getIntrinsicWidth()) / 2;
            int lOffsetX = v.getLeft() + width + 2;
            // The cursor bounds stay at this first child, and later moves are translations
            // relative to its left edge.
            mOffset = v.getLeft();
            mCursor.setBounds(lOffsetX, v.getBottom() - mCursor.getIntrinsicHeight()
                    - mCursorPadding, lOffsetX + mCursor.getIntrinsicWidth(), v.getBottom()
                    - mCursorPadding);
            mCursor.draw(a_Canvas);
        } else if (mDrawable != null) {
            mDrawable.draw(a_Canvas);
        } else {
            mCursor.draw(a_Canvas);
        }
        invalidate();
    }

    private void setCurrentItem(int a_Index) {
        if (a_Index < 0 || a_Index >= getChildCount()) {
            return;
        }

        View v = getChildAt(mSelectedItem);
        v.setSelected(false);
        int oldPox = v.getLeft();

        mSelectedItem = a_Index;

        v = getChildAt(mSelectedItem);
        int posx = v.getLeft();
        v.setSelected(true);

        // With mOffset 100, moving from a child at 100 to one at 300 animates the cursor from 0 to
        // 200 px.
        TranslateAnimation an = new TranslateAnimation(oldPox - mOffset, posx - mOffset, 0.0f,
                0.0f);
        an.setDuration(500);
        an.initialize(mCursor.getIntrinsicWidth(), mCursor.getIntrinsicHeight(), getResources()
                .getDisplayMetrics().widthPixels, mCursor.getIntrinsicHeight());
        if (mDrawable == null) {
            mDrawable = new AnimateDrawable(mCursor, an);
        } else {
            mDrawable.setAnimation(an);
        }
        an.startNow();
    }
}
