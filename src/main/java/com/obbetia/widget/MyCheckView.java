/*
 * A sliding On/Off switch that implements Checkable. init renders a bitmap from the slider
 * resource with "On" in its first third and "Off" beyond the visible width, and the view shows
 * only a window of it. Being off means the content is scrolled by one third of the bitmap width.
 * Drags, flings, taps, setChecked and toggle all end in snapToScreen, which starts a Scroller
 * animation. computeScroll drives that animation and commits mPos only when it finishes, then
 * fires performClick for a user gesture, while programmatic changes suppress the click through
 * mNoClick.
 */
package com.obbetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Checkable;
import android.widget.Scroller;

import com.obbetia.appkik.R;

public class MyCheckView  extends View implements Checkable {
    /**
     * Used both as the units for computeCurrentVelocity, so velocities are in pixels per second,
     * and as the fling speed that flips the switch.
     */
    private static final int SNAP_VELOCITY = 1000;

    private static final int INVALID_POS = -1;
    private static final int POS_ON = 0;
    private static final int POS_OFF = 1;

    /**
     * Static and shared by all instances; each init sets its size, typeface and colour again
     * before drawing.
     */
    private static final Paint mPaintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Starts at POS_ON, so a new switch reads as checked.
     */
    private int mPos;
    /**
     * Target of a running snap, or INVALID_POS when none is pending.
     */
    private int mNextPos;
    private int mVisibleWidth;
    private int mVisibleHeight;
    private int mUtilWidth;
    private Bitmap mBitmap;
    private Scroller mScrollerHelper;
    private int mTouchState = TOUCH_STATE_REST;
    private VelocityTracker mVelocityTracker;
    private float mLastMotionX;
    /**
     * Set by setChecked and toggle so the snap they start does not fire performClick; cleared when
     * that snap ends.
     */
    private boolean mNoClick;

    public MyCheckView(Context a_Context) {
        super(a_Context);
        init();
    }

    public MyCheckView(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
        init();
    }

    public MyCheckView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
        super(a_Context, a_Attrs, a_DefStyle);
        init();
    }

    protected void init() {
        mScrollerHelper = new Scroller(getContext());
        mNextPos = INVALID_POS;

        mPaintText.setTextSize(18 * (getContext().getResources().getDisplayMetrics().density));
        mPaintText.setTypeface(Typeface.DEFAULT);
        mPaintText.setColor(0xFFFFFFFF);

        Bitmap slider = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider);
        // A mutable ARGB copy so the labels can be drawn onto it.
        mBitmap = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);

        // Draw widget
        mUtilWidth = mBitmap.getWidth() / 3;
        // The window is two thirds of the bitmap plus one pixel. For a 90 px slider, mUtilWidth is
        // 30 and the visible width is 61, and the Off position scrolls by 30.
        mVisibleWidth = (int) (2 * mBitmap.getWidth() / 3f) + 1;
        mVisibleHeight = slider.getHeight();
        Canvas c = new Canvas(mBitmap);
        c.drawBitmap(slider, 0, 0, new Paint());

        float width = mPaintText.measureText("On");
        float height = mPaintText.getTextSize();
        float x = (mUtilWidth - width) / 2f;
        // Puts the baseline so the text sits roughly centred vertically, raised by 2 px.
        float y = (mVisibleHeight - height) / 2f + height - 2;
        c.drawText("On", x, y, mPaintText);

        width = mPaintText.measureText("Off");
        // "Off" is centred in a third-width band that starts at the visible width, so it shows
        // only after scrolling.
        x = mVisibleWidth + ((mUtilWidth - width) / 2f);
        c.drawText("Off", x, y, mPaintText);
    }

    @Override
    protected void onDraw(Canvas a_Canvas) {
        a_Canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int a_WidthMeasureSpec, int a_HeightMeasureSpec) {
        // Ignores the parent's specs and always takes the size of the visible window.
        setMeasuredDimension(mVisibleWidth, mVisibleHeight);
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame moves the content and asks for another frame.
        if (mScrollerHelper.computeScrollOffset()) {
            scrollTo(mScrollerHelper.getCurrX(), mScrollerHelper.getCurrY());
            postInvalidate();
        } else if (mNextPos != INVALID_POS) {
            // The new state is committed only here, so isChecked reports the old state until the
            // animation ends.
            mPos = mNextPos;
            mNextPos = INVALID_POS;
            if (!mNoClick) {
                this.performClick();
            } else {
                mNoClick = false;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!mScrollerHelper.isFinished()) {
                    mScrollerHelper.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // Positive when the finger moves left, which scrolls the content toward the
                    // Off side.
                    final int deltaX = (int) (mLastMotionX - x);
                    
                    mLastMotionX = x;
                    
                    if (deltaX < 0) {
                        if (getScrollX() > 0) {
                            // Clamped so the scroll never goes below 0, the On position.
                            scrollBy(Math.max(-getScrollX(), deltaX), 0);
                        }
                    } else if (deltaX > 0) {
                        // Room left before the bitmap's right edge reaches the view's right edge.
                        final int availableToScroll = mBitmap.getWidth() - getScrollX() - getWidth();
                        if (availableToScroll > 0) {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
                } else {
                    final int xDiff = (int) Math.abs(x - mLastMotionX);
                    // A move counts as a drag only past 10 px. Anything smaller ends as a tap, and
                    // a tap always toggles; a cancelled tap does nothing.
                    if (xDiff > 10) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(SNAP_VELOCITY);
                    int velocityX = (int) velocityTracker.getXVelocity();

                    // A fling left faster than 1000 px/s turns an On switch off and a fling right
                    // does the reverse; anything slower snaps by position.
                    if (velocityX < -SNAP_VELOCITY && mPos == POS_ON) {
                        snapToScreen(POS_OFF);
                    } else if (velocityX > SNAP_VELOCITY && mPos == POS_OFF) {
                        snapToScreen(POS_ON);
                    } else {
                        snapToDestination();
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    // A release with no drag flips the state.
                    if (mPos == POS_ON) {
                        snapToScreen(POS_OFF);
                    } else {
                        snapToScreen(POS_ON);
                    }
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            default:
                break;
        }

        return true;
    }

    private void snapToDestination() {
        int whichScreen;
        // Past 46 px of scroll the switch goes Off, under 20 px it goes On, and in between it
        // returns to its current position. With scrollX 30 and mPos On, it snaps back to 0.
        if (getScrollX() > 46) {
            whichScreen = POS_OFF;
        } else if (getScrollX() < 20) {
            whichScreen = POS_ON;
        } else {
            whichScreen = mPos;
        }

        snapToScreen(whichScreen);
    }

    private void snapToScreen(int a_WhichPos) {
        int destX;

        // Recorded first so computeScroll commits it when the animation ends.
        mNextPos = a_WhichPos;

        if (a_WhichPos == POS_ON) {
            destX = 0;
        } else {
            destX = mUtilWidth;
        }

        final int delta = destX - getScrollX();
        // The duration is 2 ms per pixel, so going from 30 back to 0 takes 60 ms.
        mScrollerHelper.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }

    // From Checkable
    @Override
    public boolean isChecked() {
        return mPos == POS_ON;
    }

    // From Checkable
    @Override
    public void setChecked(boolean a_Flag) {
        // Nothing happens when already in the wanted position. Because mPos changes only after the
        // animation, calling again before it ends restarts the snap.
        if (a_Flag && mPos != POS_ON) {
            mNoClick = true;
            snapToScreen(POS_ON);
        } else if (!a_Flag && mPos != POS_OFF) {
            mNoClick = true;
            snapToScreen(POS_OFF);
        }
    }

    // From Checkable
    @Override
    public void toggle() {
        // Flips from the committed mPos and, like setChecked, does not fire performClick.
        if (mPos == POS_ON) {
            mNoClick = true;
            snapToScreen(POS_OFF);
        } else {
            mNoClick = true;
            snapToScreen(POS_ON);
        }
    }
}
