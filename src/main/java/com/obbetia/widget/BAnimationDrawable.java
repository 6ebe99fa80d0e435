/*
 * Adds an end callback to a frame animation: run, which is called for each frame, schedules
 * mFinish when a one-shot animation reaches its last frame.
 */
package com.obbetia.widget;

import android.graphics.drawable.AnimationDrawable;

/**
 * AnimationDrawable that runs a callback once a one-shot animation has shown its last frame for
 * that frame's duration.
 */
public class BAnimationDrawable extends AnimationDrawable {

    private Runnable mOnFinish;

    public void setOnFinishCallback(Runnable a_Callback) {
        mOnFinish = a_Callback;
    }

    @Override
    public void run() {
        super.run();
        // A one-shot animation schedules nothing after its last frame: the end is scheduled here.
        if (isOneShot() && mOnFinish != null && getCurrent() == getFrame(getNumberOfFrames() - 1)) {
            scheduleSelf(mFinish, android.os.SystemClock.uptimeMillis()
                    + getDuration(getNumberOfFrames() - 1));
        }
    }

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            // The callback is cleared before it runs, so it fires at most once and run stops
            // scheduling mFinish afterwards.
            Runnable callback = mOnFinish;
            mOnFinish = null;
            if (callback != null) {
                callback.run();
            }
        }
    };
}
