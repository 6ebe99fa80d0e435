/*
 * Drives NetworkManager, BatteryExManager and MyPhoneStateListener through Robolectric's shadows.
 * The active network and the roaming flag are set on shadow services, connectivity and battery
 * changes arrive as broadcasts, and the telephony shadow hands back the registered phone listener.
 * Every broadcast is followed by idling the main looper, so receivers have run before the next
 * step. The listener tests record callbacks in order, then check that nothing more is added after
 * close().
 */
package com.obbetia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/** NetworkManager, BatteryExManager, MyPhoneStateListener: the host's broadcasts and state. */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private static final int WIFI = ConnectivityManager.TYPE_WIFI;
    private static final int MOBILE = ConnectivityManager.TYPE_MOBILE;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void networkChangesReachTheListenerUntilClose() {
        final List<String> events = new ArrayList<String>();
        setActive(network(WIFI, true));
        NetworkManager manager = new NetworkManager(mContext);
        manager.setEventListener(new NetworkManager.NetworkEventListener() {
            public void networkDisConnected() { events.add("down"); }
            public void networkConnected(int a_Type) { events.add("up " + a_Type); }
            public void networkSwitch(int a_Type) { events.add("switch " + a_Type); }
        });
        // open() reports the type of the active network, here TYPE_WIFI. When no network is active
        // it gives -1, as the next test shows.
        assertEquals(WIFI, manager.open());

        // Trace: wifi connected again adds nothing, and wifi lost adds "down". The first mobile
        // connection adds "switch 0" and the second adds "up 0", since TYPE_MOBILE is 0. The wifi
        // broadcast after close adds nothing.
        send(network(WIFI, true));
        send(network(WIFI, false));
        send(network(MOBILE, true));
        send(network(MOBILE, true));
        manager.close();
        send(network(WIFI, true));
        assertEquals("[down, switch 0, up 0]", events.toString());
    }

    @Test
    public void openingOfflineGivesNoNetworkType() {
        setActive(null);
        NetworkManager manager = new NetworkManager(mContext);
        assertEquals(-1, manager.open());
        manager.close();
    }

    @Test
    public void connectedWifiAndRoamingAreRead() {
        setActive(network(WIFI, true));
        // Roaming is read from the TelephonyManager, apart from the connectivity state.
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        assertTrue(MyPhoneStateListener.isNetWorkConnected(mContext));
        assertTrue(MyPhoneStateListener.isNetWorkWifi(mContext));
        assertTrue(MyPhoneStateListener.isNetWorkRoaming(mContext));
        // A disconnected active network counts as not connected.
        setActive(network(MOBILE, false));
        assertFalse(MyPhoneStateListener.isNetWorkConnected(mContext));
    }

    @Test
    public void aDataConnectionReachesTheListenerUntilClose() {
        List<Integer> states = new ArrayList<Integer>();
        // Constructing the listener registers it with the TelephonyManager, which is how the
        // shadow can return it below.
        MyPhoneStateListener listener = new MyPhoneStateListener(mContext, states::add);
        // The telephony registry calls back the listener registered for data connection states.
        ShadowTelephonyManager telephony = shadowOf(mContext.getSystemService(TelephonyManager.class));
        // The disconnect is not passed on; only DATA_CONNECTED reaches the callback.
        telephony.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
        telephony.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        assertEquals("[" + TelephonyManager.DATA_CONNECTED + "]", states.toString());
        listener.close();
        // close() unregisters the listener, leaving no event flags.
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
    }

    @Test
    public void batteryLevelsReachTheListenerAsBadOrGoodUntilClose() {
        final List<String> events = new ArrayList<String>();
        BatteryExManager manager = new BatteryExManager(mContext);
        manager.setEventListener(new BatteryExManager.BatteryEventListener() {
            public void batteryLevelBad() { events.add("bad"); }
            public void batteryLevelGood() { events.add("good"); }
        });
        manager.open();

        // Levels out of a scale of 100 are percentages. The four broadcasts give three events,
        // starting with "bad" for 20% while unplugged, and the broadcast after close gives none.
        sendBattery(20, 0);
        sendBattery(30, 0);
        sendBattery(50, 0);
        sendBattery(20, BatteryManager.BATTERY_PLUGGED_AC);
        manager.close();
        sendBattery(20, 0);
        assertEquals("[bad, good, good]", events.toString());
    }

    private void setActive(NetworkInfo a_Info) {
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(a_Info);
    }

    private static NetworkInfo network(int a_Type, boolean a_Connected) {
        // Both the detailed and the coarse state follow a_Connected. The subtype is 0, and the
        // network is marked available.
        return ShadowNetworkInfo.newInstance(a_Connected ? DetailedState.CONNECTED
                : DetailedState.DISCONNECTED, a_Type, 0, true, a_Connected ? State.CONNECTED : State.DISCONNECTED);
    }

    private void send(NetworkInfo a_Info) {
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, a_Info));
        // Delivers the broadcast to registered receivers before returning.
        ShadowLooper.idleMainLooper();
    }

    private void sendBattery(int a_Level, int a_Plugged) {
        mContext.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_LEVEL, a_Level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, a_Plugged));
        ShadowLooper.idleMainLooper();
    }
}
