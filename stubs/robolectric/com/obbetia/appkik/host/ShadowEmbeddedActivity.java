/*
 * Host stand-in for Robolectric: an activity embedded by LocalActivityManager sees its parent, as
 * on a device. Robolectric's getParent() answers only what setParent() was given. When it
 * finishes, it asks its parent to finish it (finishFromChild), as on a device; Robolectric's
 * finish() only marks it finishing. Group is its form for an ActivityGroup (MainActivity), which
 * Robolectric's ShadowActivityGroup would otherwise shadow.
 */
package com.obbetia.appkik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;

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

    @Implementation
    @Override
    protected void finish() {
        if (getParent() != null) {
            getParent().finishFromChild(mRealActivity);
        } else {
            super.finish();
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowEmbeddedActivity {
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Accessor("mParent")
        Activity getParent();
    }
}
