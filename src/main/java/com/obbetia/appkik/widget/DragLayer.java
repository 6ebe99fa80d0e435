/*
 * Runs drag and drop for the favorites screen as a FrameLayout that passes touches through until
 * startDrag is called, then takes them over. While not dragging, it records the last touch, so
 * startDrag can compute the finger's offset within the view. During a drag, each move finds the
 * DropTarget under the finger, sends exit, enter or over, and arms a delayed edge scroll. Up or
 * cancel sends exit, tries the drop, reports to the DragSource and resets through endDrag.
 * dispatchDraw paints the snapshot over the children.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The favorites tab's root. During a drag it takes the touches, draws the dragged view's image
 * under the finger, tells the DropTarget views below the finger of the drag and, on release, drops
 * on the one there. Held near the left or right edge, it asks its DragScroller to change screen.
 */
public class DragLayer extends FrameLayout implements DragController {
    /**
     * Milliseconds the finger must stay in the edge zone before the screen changes.
     */
    private static final int SCROLL_DELAY = 600;
    /**
     * The edge zone width in dp, turned into pixels in the constructor; for example, 20 at density
     * 1.5 gives 30 px.
     */
    private static final int SCROLL_ZONE = 20;

    private DragScroller mDragScroller;
    private DragListener mListener;
    private boolean mDragging;
    private DragSource mDragSource;
    private Object mDragInfo;
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();
    private float mLastMotionX;
    private float mLastMotionY;
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    private DropTarget mLastDropTarget;
    private final int[] mDropCoordinates = new int[2];
    private final int mScrollZone;
    /**
     * True while mScrollRunnable is posted, so moves inside the zone do not post it again.
     */
    private boolean mScrollPending;

    private final Runnable mScrollRunnable = new Runnable() {
        public void run() {
            mScrollPending = false;
            // The left zone scrolls left and anything else scrolls right. The runnable is only
            // posted at an edge that has a screen beyond it.
            if (mLastMotionX < mScrollZone) {
                mDragScroller.scrollLeft();
            } else {
                mDragScroller.scrollRight();
            }
        }
    };

    public DragLayer(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
        mScrollZone = (int) (SCROLL_ZONE * getResources().getDisplayMetrics().density);
    }

    public void setDragScoller(DragScroller a_Scroller) {
        mDragScroller = a_Scroller;
    }

    public void setDragListener(DragListener a_Listener) {
        mListener = a_Listener;
    }

    /**
     * Tints the dragged image, or not with null.
     */
    public void setDragItemColorFilter(ColorFilter a_Filter) {
        mDragPaint.setColorFilter(a_Filter);
        // invalidate makes the tint show at once.
        invalidate();
    }

    /**
     * The image is taken where the view stands, so it keeps its offset to the finger.
     */
    @Override
    public void startDrag(View a_View, DragSource a_Source, Object a_DragInfo, int a_DragAction) {
        if (mListener != null) {
            mListener.onDragStart(a_View, a_Source, a_DragInfo, a_DragAction);
        }
        Rect r = new Rect();
        // r starts empty at 0,0, so after offsetting, its left and top are the view's top-left in
        // this layer's coordinates.
        offsetDescendantRectToMyCoords(a_View, r);
        // For example, a touch at (150, 300) on a view at (120, 260) gives an offset of (30, 40),
        // and the image is drawn at the finger minus (30, 40).
        mTouchOffsetX = (int) mLastMotionX - r.left;
        mTouchOffsetY = (int) mLastMotionY - r.top;
        mDragBitmap = Bitmap.createBitmap(a_View.getWidth(), a_View.getHeight(), Bitmap.Config.ARGB_8888);
        // The snapshot is taken now, so later changes to the view do not show on the dragged
        // image.
        a_View.draw(new Canvas(mDragBitmap));
        mDragSource = a_Source;
        mDragInfo = a_DragInfo;
        // There is no target yet, so the first move sends enter.
        mLastDropTarget = null;
        mDragging = true;
        invalidate();
    }

    /**
     * Out of a drag it only notes where the finger is, for a long press that starts one. In a drag
     * the event that takes it over is handled here, the later ones reach onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent a_Event) {
        if (!mDragging) {
            mLastMotionX = a_Event.getX();
            mLastMotionY = a_Event.getY();
            return false;
        }
        // Returning true here makes the framework route the rest of the gesture to onTouchEvent.
        return onTouchEvent(a_Event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent a_Event) {
        if (!mDragging) {
            return false;
        }
        mLastMotionX = a_Event.getX();
        mLastMotionY = a_Event.getY();
        final int action = a_Event.getAction();
        final DropTarget target = findDropTarget(this, (int) mLastMotionX, (int) mLastMotionY);
        // These hold valid values only when target is non-null; otherwise they keep the
        // coordinates of an earlier hit.
        final int x = mDropCoordinates[0];
        final int y = mDropCoordinates[1];
        if (action == MotionEvent.ACTION_MOVE) {
            // A change of target sends exit to the old one, then enter to the new one; an
            // unchanged target gets over.
            if (target != mLastDropTarget) {
                if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                }
                if (target != null) {
                    target.onDragEnter(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                }
            } else if (target != null) {
                target.onDragOver(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
            }
            mLastDropTarget = target;

            // An edge only counts if there is a screen on that side; at position 0 the left zone
            // does nothing.
            boolean edge = (mLastMotionX < mScrollZone && mDragScroller.getCurrentPos() > 0)
                    || (mLastMotionX > getWidth() - mScrollZone
                            && mDragScroller.getCurrentPos() < mDragScroller.getCount() - 1);
            if (edge && !mScrollPending) {
                mScrollPending = true;
                postDelayed(mScrollRunnable, SCROLL_DELAY);
            } else if (!edge && mScrollPending) {
                mScrollPending = false;
                removeCallbacks(mScrollRunnable);
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // exit comes before the drop, so the target clears its hover state first.
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
            }
            // CANCEL never drops, and neither does a release over no target or over one that
            // refuses.
            boolean success = action == MotionEvent.ACTION_UP && target != null
                    && target.acceptDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
            if (success) {
                target.onDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
            }
            // The source is told either way. target may be null when the drop fails, and is passed
            // on as a View.
            mDragSource.onDropCompleted((View) target, success);
            endDrag();
        }
        return true;
    }

    private void endDrag() {
        mDragging = false;
        mScrollPending = false;
        // A posted scroll is removed so it cannot fire after the drag.
        removeCallbacks(mScrollRunnable);
        mDragBitmap = null;
        mDragSource = null;
        mDragInfo = null;
        mLastDropTarget = null;
        if (mListener != null) {
            mListener.onDragEnd();
        }
        invalidate();
    }

    /**
     * The topmost visible DropTarget under the point, innermost first; the point in its own
     * coordinates goes to mDropCoordinates.
     */
    private DropTarget findDropTarget(ViewGroup a_Group, int a_X, int a_Y) {
        for (int i = a_Group.getChildCount() - 1; i >= 0; i--) {
            View child = a_Group.getChildAt(i);
            // Maps the point into the child's frame, adding the parent's scroll. For example,
            // point 200 in a group scrolled by 480 hits a child at left 600 at x 80.
            int x = a_X + a_Group.getScrollX() - child.getLeft();
            int y = a_Y + a_Group.getScrollY() - child.getTop();
            if (child.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= child.getWidth()
                    || y >= child.getHeight()) {
                continue;
            }
            // A group's children are searched before the group itself, so a target inside wins
            // over a target container.
            if (child instanceof ViewGroup) {
                DropTarget target = findDropTarget((ViewGroup) child, x, y);
                if (target != null) {
                    return target;
                }
            }
            if (child instanceof DropTarget) {
                mDropCoordinates[0] = x;
                mDropCoordinates[1] = y;
                return (DropTarget) child;
            }
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas a_Canvas) {
        super.dispatchDraw(a_Canvas);
        if (mDragging) {
            // The image is drawn after the children, so it stays on top, at the finger minus the
            // offset.
            a_Canvas.drawBitmap(mDragBitmap, mLastMotionX - mTouchOffsetX, mLastMotionY - mTouchOffsetY,
                    mDragPaint);
        }
    }
}
