/*
 * Host stand-in for Robolectric: on a device no intent of this app is an SDK sandbox activity
 * intent. Robolectric's own answer dies on a null system context when LocalActivityManager starts
 * an embedded activity.
 */
package com.obbetia.appkik.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context a_Context, Intent a_Intent) {
        return false;
    }
}
