/*
 * Host stand-in for Robolectric: an ActivityGroup (the tab host MainActivity) gets the Activity
 * stand-in of ShadowEmbeddedActivity too, so its finish() and getParent() work as on a device
 * (Robolectric's own ShadowActivityGroup cannot be cast to it). getCurrentActivity() is then the
 * platform's, the LocalActivityManager's current activity, as on a device.
 */
package com.obbetia.appkik.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class ShadowEmbeddingActivityGroup extends ShadowEmbeddedActivity {
}
