/*
 * Checks the notice shown when the system reports low storage. Its text depends on whether any
 * installed application can move to the SD card, the user cannot clear it, and it takes the place
 * of the app's persistent notification. A storage-OK broadcast reverses that swap. The helper
 * sends the low broadcast, steps the device once and reads the notification posted under the
 * on_low_memory string id.
 */
package com.obbetia.appkik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageLowObserverTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theNoticeSaysWhatCanBeDoneAndStorageOkBringsBackThePersistentNotification()
            throws Exception {
        // With an internal-only install location the one application cannot move, so the notice
        // points to the largest applications instead.
        Device.install("com.example.mail", "Mail", "2.1", 0xFF4285F4, 0,
                PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 3000);
        AppCommander.saveSettings(mContext, new TSettings(TSettings.TYPE_FIRST_USE));
        Device.launch();

        // Nothing can move to the SD card
        assertEquals("Touch to see your largest applications", lowStorage());
        // While the low notice shows, the persistent notification is withdrawn.
        assertNull(shadowOf(mNotifications).getNotification(R.string.appkik_notification));
        mContext.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        Device.step();
        assertNull(shadowOf(mNotifications).getNotification(R.string.on_low_memory));
        assertNotNull(shadowOf(mNotifications).getNotification(R.string.appkik_notification));

        // An auto install location makes Street Maps movable, so after the rescan the next low
        // notice asks the user to move applications.
        Device.install("com.example.maps", "Street Maps", "5.0", 0xFF34A853, 0,
                PackageInfo.INSTALL_LOCATION_AUTO, 9000);
        Device.packageBroadcast("com.example.maps", true);
        Device.finishRescans();
        assertEquals("Touch to move applications to the SD card", lowStorage());
    }

    /** The system says storage is low: the text of the notice the user can't clear. */
    private String lowStorage() {
        mContext.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        Device.step();
        Notification n = shadowOf(mNotifications).getNotification(R.string.on_low_memory);
        // Masking with FLAG_NO_CLEAR tests that bit alone, whatever other flags the notice
        // carries.
        assertEquals(Notification.FLAG_NO_CLEAR, n.flags & Notification.FLAG_NO_CLEAR);
        assertEquals("Phone storage is low", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
