/*
 * Host stand-in for Robolectric: the package manager answers a size request on a thread of its
 * own, as a device's binder thread does. Robolectric answers on the main looper, which a caller
 * waiting on the main thread for the answer (AppPadActivity.querySizeInfo) never lets run.
 */
package com.obbetia.appkik.host;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowBinderPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected void getPackageSizeInfoAsUser(String a_Package, int a_UserId, Object a_Observer) {
        // The observer is called from a new thread named Binder, and a_UserId is ignored, whereas
        // Android reports the package's sizes for that user.
        new Thread(() -> {
            try {
                // The stats given by shadowOf(pm).addPackageStats(...)
                Field field = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
                field.setAccessible(true);
                PackageStats stats = ((Map<String, PackageStats>) field.get(null)).get(a_Package);
                ((IPackageStatsObserver) a_Observer).onGetStatsCompleted(stats, stats != null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "Binder").start();
    }
}
