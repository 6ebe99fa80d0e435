/*
 * Host stand-in for Robolectric: an activity embedded by LocalActivityManager sees its parent, as
 * on a device. Robolectric's getParent() answers only what setParent() was given, and its finish()
 * only marks the activity finishing, where a device's asks the parent to finish an embedded one
 * (finishFromChild: BACK in a child screen closes it). Also: the system closes a screen the
 * activity started for a result when it calls finishActivity(requestCode); Robolectric drops the
 * call, so the request codes are kept here for the host to play it.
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

import java.util.ArrayList;
import java.util.List;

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

    private final List<Integer> mFinishedRequests = new ArrayList<>();

    @Implementation
    protected void finishActivity(int a_RequestCode) {
        mFinishedRequests.add(a_RequestCode);
    }

    /** The request codes the activity closed with finishActivity(requestCode), first first. */
    public List<Integer> getFinishedRequests() {
        return mFinishedRequests;
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Accessor("mParent")
        Activity getParent();
    }
}
