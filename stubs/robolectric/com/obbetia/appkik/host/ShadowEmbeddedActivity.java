/*
 * Host stand-in for Robolectric: an activity embedded by LocalActivityManager sees its parent, as
 * on a device. Robolectric's getParent() answers only what setParent() was given.
 */
package com.obbetia.appkik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @RealObject
    private Activity mRealActivity;

    @Implementation
    @Override
    public Activity getParent() {
        return reflector(ActivityReflector.class, mRealActivity).getParent();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Accessor("mParent")
        Activity getParent();
    }
}
