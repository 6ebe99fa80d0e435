/*
 * Lays its screens out side by side, each measured to the workspace's own size, and scrolls
 * horizontally to show one of them. mCurrentScreen is the shared index: touch release and the
 * DragScroller calls set it through snapToScreen, a Scroller animates the scroll toward it, and
 * onLayout and cellAt read it. A drag runs startDrag, then acceptDrop and onDrop when the drop
 * lands here, then onDropCompleted in every case. initWorkspace must run before any touch, scroll
 * or allowLongPress, since they use mScroller.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The favorites desktop: CellLayout screens side by side, child i being screen i, one shown at a
 * time. With several screens a horizontal swipe or fling changes screen. Icons are dragged from
 * here and dropped back on a cell of the current screen, which is then saved.
 */
public class Workspace extends ViewGroup implements DragScroller, DragSource, DropTarget {
    /**
     * Fling speed threshold in pixels per second, since onTouchEvent computes velocity over 1000
     * ms.
     */
    private static final int SNAP_VELOCITY = 1000;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private ILauncher mLauncher;
    private DragController mDragger;
    private View.OnLongClickListener mLongClickListener;
    /**
     * The cell being dragged, from startDrag until onDropCompleted clears it; acceptDrop and
     * onDrop read it.
     */
    private CellLayout.CellInfo mDragInfo;
    private int mCurrentScreen;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mTouchState = TOUCH_STATE_REST;
    private float mLastMotionX;

    public Workspace(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
    }

    public void setLauncher(ILauncher a_Launcher) {
        mLauncher = a_Launcher;
    }

    public void setDragger(DragController a_Dragger) {
        mDragger = a_Dragger;
    }

    /**
     * The listener is given to each screen and icon as it is added; the workspace itself takes no
     * long press.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener a_Listener) {
        mLongClickListener = a_Listener;
    }

    @Override
    public void addView(View a_Child, int a_Index, ViewGroup.LayoutParams a_Params) {
        a_Child.setOnLongClickListener(mLongClickListener);
        super.addView(a_Child, a_Index, a_Params);
    }

    public void initWorkspace() {
        mScroller = new Scroller(getContext());
        mCurrentScreen = 0;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Puts a_Child in the given cell of screen a_Screen, first among the screen's children when
     * a_Insert is set.
     *
     * @throws IllegalStateException when there is no such screen, or the cells are off the screen
     *         or taken
     */
    public void addInScreen(View a_Child, int a_Screen, int a_CellX, int a_CellY, int a_SpanX, int a_SpanY,
            boolean a_Insert) {
        // All checks run before anything is added, so a failed call leaves the screen unchanged.
        if (a_Screen < 0 || a_Screen >= getChildCount()) {
            throw new IllegalStateException("No screen " + a_Screen);
        }
        CellLayout group = (CellLayout) getChildAt(a_Screen);
        // Every cell the span covers is tested, so a 2x1 item at (3, 0) checks both (3, 0) and (4,
        // 0).
        for (int x = a_CellX; x < a_CellX + a_SpanX; x++) {
            for (int y = a_CellY; y < a_CellY + a_SpanY; y++) {
                if (x < 0 || y < 0 || x >= CellLayout.COUNT_X || y >= CellLayout.COUNT_Y
                        || group.getChildAtCell(x, y) != null) {
                    throw new IllegalStateException("Cell " + x + "," + y + " of screen " + a_Screen + " can't be had");
                }
            }
        }
        group.addView(a_Child, a_Insert ? 0 : -1, new CellLayout.LayoutParams(a_CellX, a_CellY, a_SpanX, a_SpanY));
        a_Child.setOnLongClickListener(mLongClickListener);
    }

    /**
     * The cells of a screen no model item takes; it needs no layout pass.
     */
    public CellLayout.CellInfo findAllVacantCellsFromModel(int a_Screen) {
        // Only screen and occupied are set here, and the model fills the occupied grid for that
        // screen.
        CellLayout.CellInfo info = new CellLayout.CellInfo();
        info.screen = a_Screen;
        info.occupied = new boolean[CellLayout.COUNT_X][CellLayout.COUNT_Y];
        mLauncher.getModel().findAllOccupiedCells(info.occupied, CellLayout.COUNT_X, CellLayout.COUNT_Y, a_Screen);
        return info;
    }

    /**
     * The cells free in a_Occupied, as CellLayout.getOccupiedCells gives it.
     */
    public CellLayout.CellInfo findAllVacantCells(boolean[] a_Occupied) {
        CellLayout.CellInfo info = new CellLayout.CellInfo();
        info.occupied = new boolean[CellLayout.COUNT_X][CellLayout.COUNT_Y];
        // The flat array is row-major: cell (x, y) sits at y * COUNT_X + x, so were COUNT_X 4,
        // cell (1, 2) would read index 9. Each entry is copied as is, true meaning taken, and no
        // screen is set.
        for (int x = 0; x < CellLayout.COUNT_X; x++) {
            for (int y = 0; y < CellLayout.COUNT_Y; y++) {
                info.occupied[x][y] = a_Occupied[y * CellLayout.COUNT_X + x];
            }
        }
        return info;
    }

    public void removeView(int a_Screen, View a_Child) {
        ((CellLayout) getChildAt(a_Screen)).removeView(a_Child);
    }

    /**
     * No drag starts while the screens move.
     */
    public boolean allowLongPress() {
        // The touch state covers a finger still dragging, and the scroller covers a snap animation
        // still running after release.
        return mTouchState == TOUCH_STATE_REST && mScroller.isFinished();
    }

    /**
     * Drags the icon of a_CellInfo; it stays hidden in its cell until the drop completes.
     */
    public void startDrag(CellLayout.CellInfo a_CellInfo) {
        View child = a_CellInfo.cell;
        mDragInfo = a_CellInfo;
        // The view's tag is passed as the drag info, which onDrop later casts to ItemInfo.
        mDragger.startDrag(child, this, child.getTag(), DragController.DRAG_ACTION_MOVE);
        child.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getCurrentPos() {
        return mCurrentScreen;
    }

    @Override
    public int getCount() {
        return getChildCount();
    }

    @Override
    public void scrollLeft() {
        snapToScreen(mCurrentScreen - 1);
    }

    @Override
    public void scrollRight() {
        snapToScreen(mCurrentScreen + 1);
    }

    private void snapToScreen(int a_Screen) {
        // The target is clamped to the existing screens, so scrollLeft on screen 0 or scrollRight
        // on the last one just re-snaps in place.
        mCurrentScreen = Math.max(0, Math.min(a_Screen, getChildCount() - 1));
        int delta = mCurrentScreen * getWidth() - getScrollX();
        // Duration equals distance in milliseconds: with a width of 480, moving to screen 1 from
        // scrollX 100 gives a delta of 380 and a 380 ms scroll.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame takes the scroller's current position and asks for another frame until the
        // scroll ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int a_WidthMeasureSpec, int a_HeightMeasureSpec) {
        super.onMeasure(a_WidthMeasureSpec, a_HeightMeasureSpec);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Every screen gets exactly the workspace's size, which onLayout relies on to place
            // screen i at i times the width.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean a_Changed, int a_L, int a_T, int a_R, int a_B) {
        int width = a_R - a_L;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, a_B - a_T);
        }
        if (a_Changed) {
            // After a size change the old offset no longer falls on a screen edge, so it is reset
            // to the current screen.
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    /**
     * A horizontal move past the touch slop is taken from the screen below, when there are
     * several screens.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent a_Event) {
        switch (a_Event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The down position is the reference for the slop test, and a new gesture always
            // starts at rest.
            mLastMotionX = a_Event.getX();
            mTouchState = TOUCH_STATE_REST;
            break;
        case MotionEvent.ACTION_MOVE:
            if (getChildCount() > 1 && Math.abs(a_Event.getX() - mLastMotionX) > mTouchSlop) {
                // The reference moves to where scrolling starts, so the screens don't jump by the
                // slop distance.
                mLastMotionX = a_Event.getX();
                mTouchState = TOUCH_STATE_SCROLLING;
            }
            break;
        default:
            mTouchState = TOUCH_STATE_REST;
        }
        // Once scrolling, this returns true for the rest of the gesture, and the remaining events
        // go to onTouchEvent.
        return mTouchState == TOUCH_STATE_SCROLLING;
    }

    /**
     * The screens follow the finger; on release a fling goes one screen on, otherwise the nearest
     * screen is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent a_Event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(a_Event);
        final float x = a_Event.getX();
        switch (a_Event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (mTouchState == TOUCH_STATE_SCROLLING) {
                // Content moves opposite to the finger, so a finger moving left raises scrollX;
                // the value is held between the first and last screen.
                int scrollX = getScrollX() + (int) (mLastMotionX - x);
                scrollTo(Math.max(0, Math.min(scrollX, (getChildCount() - 1) * getWidth())), 0);
                mLastMotionX = x;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mTouchState == TOUCH_STATE_SCROLLING) {
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                // A positive velocity is a finger moving right, which brings in the screen on the
                // left.
                if (velocityX > SNAP_VELOCITY) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY) {
                    snapToScreen(mCurrentScreen + 1);
                } else {
                    // Rounds to the nearest screen: with width 480 and scrollX 300, (300 + 240) /
                    // 480 gives screen 1.
                    snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
                }
            }
            // fall through
        case MotionEvent.ACTION_CANCEL:
            // The tracker is recycled at the end of each gesture, and the next event obtains a new
            // one.
            mTouchState = TOUCH_STATE_REST;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        return true;
    }

    /**
     * The cell of the current screen under a point given from the workspace's top-left.
     */
    private CellLayout cellAt(int a_X, int a_Y, int[] a_CellXY) {
        CellLayout layout = (CellLayout) getChildAt(mCurrentScreen);
        // The point is shifted by the scroll into content coordinates, then made relative to the
        // screen, whose left edge onLayout put at its index times the width.
        a_CellXY[0] = CellLayout.pointToCell(a_X + getScrollX() - layout.getLeft(), layout.getWidth(), CellLayout.COUNT_X);
        a_CellXY[1] = CellLayout.pointToCell(a_Y - layout.getTop(), layout.getHeight(), CellLayout.COUNT_Y);
        return layout;
    }

    /**
     * A drop is taken on a free cell, or on the dragged icon's own.
     */
    @Override
    public boolean acceptDrop(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        int[] cellXY = new int[2];
        View child = cellAt(x, y, cellXY).getChildAtCell(cellXY[0], cellXY[1]);
        // A drop back on the icon's own cell is allowed, so a drag that ends where it began still
        // lands here.
        return child == null || child == mDragInfo.cell;
    }

    @Override
    public void onDrop(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        int[] cellXY = new int[2];
        cellAt(x, y, cellXY);
        View view = mDragInfo.cell;
        ((ViewGroup) view.getParent()).removeView(view);
        addInScreen(view, mCurrentScreen, cellXY[0], cellXY[1], 1, 1, true);
        // The new screen and cell are saved after the view is placed; the icon becomes visible
        // again in onDropCompleted.
        LauncherModel.moveItemInDatabase(mLauncher.getContext(), (ItemInfo) dragInfo, mCurrentScreen,
                cellXY[0], cellXY[1]);
    }

    @Override
    public void onDragEnter(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    @Override
    public void onDragOver(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    /**
     * A drop taken elsewhere (the delete zone) takes the icon off the desktop; otherwise it shows
     * again where it now stands.
     */
    @Override
    public void onDropCompleted(View a_Target, boolean a_Success) {
        View view = mDragInfo.cell;
        // A drop on this workspace has already moved the view in onDrop, so it is only shown
        // again; a failed drop shows it in its old cell.
        if (a_Success && a_Target != this) {
            ((ViewGroup) view.getParent()).removeView(view);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        mDragInfo = null;
    }
}
