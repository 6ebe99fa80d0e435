/*
 * Wraps another drawable and, on each draw, applies the current transformation of an optional
 * Animation to the canvas first. The canvas is saved and restored around that draw, so the
 * animation matrix does not carry over to later drawing.
 */
package com.obbetia.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class AnimateDrawable extends ProxyDrawable {
	
    private Transformation mTransformation = new Transformation();
    private Animation mAnimation;

    public AnimateDrawable(Drawable a_Target) {
        super(a_Target);
    }

    public AnimateDrawable(Drawable a_Target, Animation a_Animation) {
        super(a_Target);
        mAnimation = a_Animation;
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    public void setAnimation(Animation a_Anim) {
    	mAnimation = a_Anim;
    }

    public boolean hasStarted() {
        return mAnimation != null && mAnimation.hasStarted();
    }

    public boolean hasEnded() {
        // With no animation set it counts as ended, while hasStarted reports false.
        return mAnimation != null ? mAnimation.hasEnded() : true;
    }

    /**
     * Draws the proxied drawable, applying the current animation
     * transformation if an animation is set.
     */
    @Override
    public void draw(Canvas a_Canvas) {
        Drawable dr = getProxy();
        
        if (null != dr) {
            int sc = a_Canvas.save();

            if (this.mAnimation != null) {
                // Sampled at the animation clock's current time; nothing here invalidates, so
                // motion needs the caller to keep redrawing.
                this.mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), this.mTransformation);
                a_Canvas.concat(this.mTransformation.getMatrix());
            }

            dr.draw(a_Canvas);
            a_Canvas.restoreToCount(sc);
        }
    }
}
