/*
 * A tab strip built on LinearLayout that draws a pointer drawable under the selected child and
 * slides it sideways with a TranslateAnimation when the selection moves. Children added through
 * the single-argument addView get equal-weight layout params, a click listener holding their
 * index, and this widget as focus listener. Clicks and focus changes report that index to an
 * OnTabSelectionChanged listener. dispatchDraw places the pointer on the first draw, then draws
 * the AnimateDrawable once setCurrentTab has built one, and invalidates after each pass so the
 * animation keeps advancing.
 */
package com.obbetia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbetia.appkik.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ToolbarWidget extends LinearLayout implements View.OnFocusChangeListener {

    private static final String TAG = "ToolbarWidget - ";

    /**
     * Stays true until the first dispatchDraw, which places the pointer using the selected child's
     * bounds, so layout must have run by then.
     */
    private boolean mFirstDraw;
    private Drawable mCursor;
    private boolean mHorizontal;
    
    private ArrayList<View> mViews;
    private int mSelectedTab = 0;
    private OnTabSelectionChanged mSelectionChangedListener;
    /**
     * Left edge of the tab selected at the first draw. The pointer's bounds stay at that first
     * position, so setCurrentTab measures its translate deltas from this edge.
     */
    private int mOffset;
    private AnimateDrawable mDrawable;

    public ToolbarWidget(Context context, AttributeSet a_Attrs, int defStyle) {
        super(context, a_Attrs);
        // init runs before initTabWidget, but both only read state the LinearLayout constructor
        // has already set, such as the orientation.
        init(a_Attrs);
        initTabWidget();
    }

    public ToolbarWidget(Context context) {
        this(context, null);
    }

    public ToolbarWidget(Context context, AttributeSet a_Attrs) {
        this(context, a_Attrs, android.R.attr.tabWidgetStyle);
    }
    
    private void init(AttributeSet a_Attrs) {
    	mViews = new ArrayList<View>();
    	if (a_Attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(a_Attrs, R.styleable.ToolbarWidget);
            // -1 means the attribute is absent, which leaves the default background in place. A
            // bitmap that is found is tiled along X to fill the width.
            int resId = a.getResourceId(R.styleable.ToolbarWidget_bckDrawable, -1);
            if (resId != -1) {
                BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), resId));
                drawable.setTileModeX(Shader.TileMode.REPEAT);
                setBackgroundDrawable(drawable);
            }
            a.recycle();
        }
    }

    private void initTabWidget() {
    	mFirstDraw = true;
        mCursor = getResources().getDrawable(R.drawable.m_nav_pointer);
        // Read once at construction; addView keeps using this value even if the orientation is
        // changed later.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            mHorizontal = true;
        } else {
            mHorizontal = false;
        }
        setFocusable(true);
        
        setOnFocusChangeListener(this);
    }

    @Override
    public void childDrawableStateChanged(View child) {
    	// Only the selected child's state changes trigger a redraw here, since the pointer sits
    	// under that child.
    	if (child == getChildAt(mSelectedTab)) {
            invalidate();
        }
        super.childDrawableStateChanged(child);
    }

    public void clearViews() {
    	mViews = null;
    }
    
    /**
     * Iterates the views passed to the two-argument addView, which are recorded but never attached
     * as children.
     */
    public Iterator<View> Views() {
    	return mViews.iterator();
    }

    @Override
    public void dispatchDraw(Canvas a_Canvas) {
        super.dispatchDraw(a_Canvas);
        if (mCursor != null) {
            if (mFirstDraw) {
                mFirstDraw = false;
                View view = getChildAt(mSelectedTab);
                // Centres the pointer under the child with a 2 px shift: left 100, right 200 and
                // pointer width 40 give posx = 100 + 30 + 2 = 132, so the bounds run from 132 to
                // 172, bottom-aligned with the child.
                int posx = view.getLeft()+((view.getRight()-view.getLeft()-mCursor.getIntrinsicWidth())/2) +2;
                mOffset = view.getLeft();
                mCursor.setBounds(posx ,
                            view.getBottom() - mCursor.getIntrinsicHeight(), 
                            (posx + mCursor.getIntrinsicWidth()),
                            view.getBottom());
                mCursor.draw( a_Canvas );
            } else if (mDrawable != null) {
            	mDrawable.draw(a_Canvas);
            } else {
                // No tab change yet: keep the cursor at its initial position
                mCursor.draw( a_Canvas );
            }
            // Requests another frame on every pass, which is what keeps the translate animation
            // moving.
            invalidate();
        }
    }

    public void setAnimation(int a_Tab, int a_ResId) {
        if (a_Tab >= 0 && a_Tab < getChildCount()) {
            // The child must be an ImageView, or the cast throws.
            ImageView imageView = (ImageView)getChildAt(a_Tab);
            imageView.setImageResource(a_ResId);
        }
    }
    
    public void launchAnimation(int a_Tab) {
        if (a_Tab >= 0 && a_Tab < getChildCount()) {
            try {
                final Class<AnimationDrawable> animClass = AnimationDrawable.class;
                View view = getChildAt(a_Tab);
                // Works only when the child's drawable is a container whose current drawable is an
                // AnimationDrawable. Any other drawable is skipped, and any failure is caught and
                // logged.
                DrawableContainer drawable = (DrawableContainer)((ImageView)view).getDrawable(); 
                Drawable pCurrent = drawable.getCurrent();
                if (animClass.isInstance(pCurrent)) {
                    final AnimationDrawable frameAnimation = 
                             (AnimationDrawable) pCurrent;
                    frameAnimation.run();
                }
            } catch (Throwable ex) {
                Log.e("APPDIUNE", TAG + "launchAnimation", ex);
            }
        }
    }

    public void setCurrentTab(int i) {
        // An out-of-range index is ignored without moving the pointer or notifying anyone.
        if (i < 0 || i >= getChildCount()) {
            return;
        }
        View oldTab = getChildAt(mSelectedTab);
        oldTab.setSelected(false);
        int oldPox = oldTab.getLeft();
        mSelectedTab = i;
        View newTab = getChildAt(mSelectedTab);
        int posx = newTab.getLeft();
        newTab.setSelected(true);
        
        // Example: offset 100 with the old tab at 100 and the new tab at 300 slides the pointer
        // from 0 to 200 px over 500 ms.
        final TranslateAnimation an = new TranslateAnimation(
                oldPox - mOffset,
                posx - mOffset,
                0f,
                0f);
        an.setDuration(500);
        // The animation is driven by AnimateDrawable rather than attached to a View, so it must be
        // initialised by hand with the pointer size and screen width.
        an.initialize(mCursor.getIntrinsicWidth(),
                mCursor.getIntrinsicHeight(),
                getResources().getDisplayMetrics().widthPixels,
                mCursor.getIntrinsicHeight());
        // Once this exists, dispatchDraw draws it instead of the static pointer.
        if (mDrawable == null) {
            mDrawable = new AnimateDrawable(mCursor, an);
        } else {
        	mDrawable.setAnimation(an);
        }
        an.startNow();
    }

    public void focusCurrentTab(int a_Index) {
    	int lOldTab = mSelectedTab;
        setCurrentTab(a_Index);
        // Focus moves only when the index actually changes.
        if (lOldTab != a_Index) {
            getChildAt(a_Index).requestFocus();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int count = getChildCount();
        for (int lP=0; lP<count; ++lP) {
            View view = getChildAt(lP);
            view.setEnabled(enabled);
        }
    }

    @Override
    public void addView(View a_View, ViewGroup.LayoutParams a_Params) {
        // Views given with layout params are only recorded in mViews and are not added to the
        // layout.
        mViews.add(a_View);
    }

    @Override
    public void addView(View a_View) {
        if (a_View.getLayoutParams() == null) {
            final LinearLayout.LayoutParams lLp;
            // A zero length along the orientation axis with weight 1 gives every tab an equal
            // share of the strip.
            if (mHorizontal) {
                lLp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1);
            } else {
                lLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        0,
                        1);
            }
            lLp.setMargins(0, 0, 0, 0);

            a_View.setLayoutParams(lLp);
        }
        a_View.setFocusable(true);
        a_View.setClickable(true);

        super.addView(a_View);
        // The index is the child's position right after it is appended; it goes stale if children
        // are later removed or reordered.
        a_View.setOnClickListener(new TabClickListener(getChildCount()-1));
        a_View.setOnFocusChangeListener(this);
    }

    void setTabSelectionListener(OnTabSelectionChanged a_Listener) {
        mSelectionChangedListener = a_Listener;
    }


    private class TabClickListener implements View.OnClickListener {

        private final int mTabIndex;

        private TabClickListener(int a_Index) {
            mTabIndex = a_Index;
        }

        public void onClick(View a_View) {
        	// Reports the click with the user flag set but does not change the selection itself;
        	// that is left to the listener.
        	mSelectionChangedListener.onTabSelectionChanged(mTabIndex, true);
        }
    }

    interface OnTabSelectionChanged {
        /**
         * Informs the recipient that the tab selection has changed.
         *
         * @param a_TabIndex The index of the newly selected tab.
         * @param a_ClickedByUser True if the call was the result of the user
         * clicking on a tab.
         */
        void onTabSelectionChanged(int a_TabIndex, boolean a_ClickedByUser);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
	    // Focus arriving on the strip itself is handed on to the selected tab.
	    if (v == this && hasFocus) {
	        // The widget itself gained focus -> forward it to the current tab
	        // by calling requestFocus() on it.
	        getChildAt(mSelectedTab).requestFocus();
	    } else if (hasFocus) {
	        // One of the tabs has gained focus. Move to it and call the
	        // listener to show the appropriate tab.
	        int children = getChildCount();
	        for (int i = 0; i < children; i++) {
	            if (getChildAt(i) == v) {
	                setCurrentTab(i);
	                // Passes false because the change came from focus rather than a click.
	                mSelectionChangedListener.onTabSelectionChanged(i,
	                        false);
	                break;
	            }
	        }
	    }
	}
    
}
