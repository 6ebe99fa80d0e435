/*
 * Host stand-in for Robolectric: when the app closes a screen it started for a result
 * (Activity.finishActivity), the system closes it and the app's window is on top again
 * (Device.cover). Robolectric does nothing.
 */
package com.obbetia.appkik.host;

import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class ShadowClosingActivityClient {

    @Implementation
    protected void finishSubActivity(IBinder a_Token, String a_ResultWho, int a_RequestCode) {
        // All three arguments are ignored, whereas Android finishes only the activities this one
        // started with a_RequestCode.
        Device.closeCovering();
    }
}
