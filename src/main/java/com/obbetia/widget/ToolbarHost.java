/*
 * Runs one LocalActivityManager activity per tab and at most one child activity, showing their
 * decor views stacked in the content frame. setup must run first, since it collects the toolbar's
 * ITabItem views into mTabs. setCurrentTab, startChild and closeChild share mCurrentTab, the tab's
 * view mTabView, and mChildId with mChildView for the child. While a child is shown, the tab's
 * view stays under it but can't take focus.
 */
package com.obbetia.widget;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obbetia.appkik.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the toolbar (R.id.tab_item) and the frame (R.id.child_screen) where the window of the
 * current tab's activity is shown, with at most one child screen over it.
 */
public class ToolbarHost extends RelativeLayout implements ToolbarWidget.OnTabSelectionChanged {

    /**
     * Told when a child screen's entry animation has ended.
     */
    public interface IActivityAnimation {
        void onAnimationEnd();
    }

    public static final String PARAM_BUNDLE = "param_bundle";

    private LocalActivityManager mActivityManager;
    private ToolbarWidget mToolbar;
    private FrameLayout mContent;
    private ArrayList<ITabItem> mTabs = new ArrayList<ITabItem>();
    /**
     * Index in mTabs of the last tab reporting isDefault, shown when a child is started or closed
     * before any tab.
     */
    private int mDefaultTab = 0;
    /**
     * Stays -1 until a tab is first shown.
     */
    private int mCurrentTab = -1;
    private View mTabView;
    private String mChildId;
    private View mChildView;
    private Handler mHandler = new Handler();

    public ToolbarHost(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
    }

    /**
     * Hands each tab item of the toolbar to it and listens to its selection.
     */
    public void setup(LocalActivityManager a_ActivityManager) {
        mActivityManager = a_ActivityManager;
        mToolbar = (ToolbarWidget) findViewById(R.id.tab_item);
        mContent = (FrameLayout) findViewById(R.id.child_screen);
        mToolbar.setTabSelectionListener(this);
        Iterator<View> views = mToolbar.Views();
        while (views.hasNext()) {
            ITabItem tab = (ITabItem) views.next();
            // mTabs.size() before the add is the index this tab gets.
            if (tab.isDefault()) {
                mDefaultTab = mTabs.size();
            }
            mTabs.add(tab);
            mToolbar.addView(tab.getView());
        }
    }

    @Override
    public void onTabSelectionChanged(int a_TabIndex, boolean a_ClickedByUser) {
        // Focus falls back on the current tab when the focused screen is removed: nothing changes.
        if (a_ClickedByUser || a_TabIndex != mCurrentTab) {
            setCurrentTab(a_TabIndex);
        }
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    public void setCurrentTab(int a_Index) {
        setCurrentTab(a_Index, null);
    }

    /**
     * Shows the tab's activity, closing any child screen. With a_Params, the tab's activity is
     * started anew with them as the extra PARAM_BUNDLE.
     */
    public void setCurrentTab(int a_Index, Bundle a_Params) {
        // An index out of range is ignored, leaving tab and child as they are.
        if (a_Index < 0 || a_Index >= mTabs.size()) {
            return;
        }
        // Any child screen is destroyed first, so the chosen tab's screen is shown uncovered.
        removeChild();
        mToolbar.setCurrentTab(a_Index);
        mCurrentTab = a_Index;
        Intent intent = getTabIntent(a_Index);
        if (a_Params != null) {
            intent.putExtra(PARAM_BUNDLE, a_Params);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        showTab(intent);
    }

    /**
     * Shows a_Intent's activity over the current tab, in place of any other child screen.
     */
    void startChild(String a_Id, Intent a_Intent, final IActivityAnimation a_Listener) {
        if (mCurrentTab < 0) {
            // A child needs a tab below it, so the default tab is shown first when none is.
            setCurrentTab(mDefaultTab);
        }
        // A child with another id is destroyed; the same id is passed to the activity manager
        // again.
        if (mChildId != null && !mChildId.equals(a_Id)) {
            removeChild();
        }
        mChildId = a_Id;
        View view = mActivityManager.startActivity(a_Id, a_Intent).getDecorView();
        // The manager may return the window already in the frame, so it is swapped only when it
        // changed and is never added twice.
        if (view != mChildView) {
            if (mChildView != null) {
                mContent.removeView(mChildView);
            }
            mChildView = view;
            addContent(view);
        }
        view.requestFocus();
        // The tab's screen stays under the child but can no longer take focus.
        if (mTabView != null) {
            takeFocus(mTabView, false);
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a_Animation) {
            }

            public void onAnimationRepeat(Animation a_Animation) {
            }

            public void onAnimationEnd(Animation a_Animation) {
                if (a_Listener != null) {
                    a_Listener.onAnimationEnd();
                }
            }
        });
        view.startAnimation(animation);
    }

    boolean isChild(Activity a_Activity) {
        // Compares with the activity the manager holds under the child id, so a finishing tab
        // activity is never taken for the child.
        return mChildId != null && mActivityManager.getActivity(mChildId) == a_Activity;
    }

    /**
     * Removes the child screen and shows the tab's screen again. The child may be the caller, so
     * this runs once the caller has returned.
     */
    void closeChild() {
        mHandler.post(new Runnable() {
            public void run() {
                // Tested again when the post runs, since the child may already be gone, as after
                // two closes in a row.
                if (mChildId != null) {
                    removeChild();
                    if (mCurrentTab < 0) {
                        setCurrentTab(mDefaultTab);
                    } else {
                        showTab(getTabIntent(mCurrentTab));
                    }
                }
            }
        });
    }

    private Intent getTabIntent(int a_Index) {
        return new Intent().setClassName(getContext(), mTabs.get(a_Index).getActivity());
    }

    private void showTab(Intent a_Intent) {
        // Each tab's activity is kept under the tab's tag, so showing a tab again reuses that id.
        View view = mActivityManager.startActivity(mTabs.get(mCurrentTab).getTag(), a_Intent)
                .getDecorView();
        if (view != mTabView) {
            if (mTabView != null) {
                mContent.removeView(mTabView);
            }
            mTabView = view;
            addContent(view);
        }
        view.requestFocus();
    }

    private void removeChild() {
        if (mChildId != null) {
            if (mTabView != null) {
                // Focus is given back to the tab's screen before the child's window leaves.
                takeFocus(mTabView, true);
            }
            mContent.removeView(mChildView);
            // The child activity is destroyed and finished, so a later startChild starts it fresh.
            mActivityManager.destroyActivity(mChildId, true);
            mChildId = null;
            mChildView = null;
        }
    }

    private void addContent(View a_View) {
        a_View.setVisibility(View.VISIBLE);
        takeFocus(a_View, true);
        mContent.addView(a_View, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Lets a screen of the frame and its views take the focus, or, while a child screen covers
     * it, neither.
     */
    private static void takeFocus(View a_View, boolean a_Take) {
        // FOCUS_AFTER_DESCENDANTS lets the views inside take focus before the screen itself;
        // FOCUS_BLOCK_DESCENDANTS keeps focus out of them entirely.
        a_View.setFocusable(a_Take);
        a_View.setFocusableInTouchMode(a_Take);
        ((ViewGroup) a_View).setDescendantFocusability(a_Take
                ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
}
