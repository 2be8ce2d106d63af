/*
 * Drives the online build's activity with simulated network events and reads what it told the
 * engine from its last "BS1R" log entry. The helpers set the Wi-Fi supplicant state or airplane
 * mode, which the activity only reads on the next event. networkChanges and mobileDataChangesTo
 * supply that event: the first calls every registered connectivity callback, the second calls the
 * registered phone-state listener. The tests fix the rules. Wi-Fi counts only in COMPLETED, even
 * in airplane mode. Mobile data counts only when it is connected on a fast type. Destroying the
 * activity removes both registrations.
 */
package uk.co.cyvemex.bs1r.epic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * A fresh activity per test, taken to the resumed state, so its connectivity callback and
     * phone-state listener are already registered when the helpers look them up.
     */
    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** What the engine was told last. */
    private String engineStatus() {
        // Needs at least one entry; the activity logs its first status on start, and with none,
        // get(-1) would throw.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BS1R");
        // Removing the prefix turns "networkStatusChange: connected" into "connected", which the
        // assertions compare against.
        return logs.get(logs.size() - 1).msg.replace("networkStatusChange: ", "");
    }

    private void setWifi(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(state);
        // Setting the connection info sends no event by itself; a test must call networkChanges
        // afterwards.
        shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private void setAirplaneMode(int on) {
        // Like setWifi, this changes only the stored setting, so the new value shows up at the
        // next event.
        Settings.System.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
    }

    private void networkChanges() {
        for (ConnectivityManager.NetworkCallback callback :
                shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Calling onAvailable on each callback stands in for the system reporting a network
            // change.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    private void mobileDataChangesTo(int networkType) {
        // Defaults the state to DATA_CONNECTED, so only the network type varies.
        mobileDataChangesTo(TelephonyManager.DATA_CONNECTED, networkType);
    }

    private void mobileDataChangesTo(int state, int networkType) {
        // The listener the activity registered with the telephony manager; calling it directly
        // plays the system's data-connection event.
        PhoneStateListener listener = shadowOf(activity.getSystemService(TelephonyManager.class)).getListener();
        listener.onDataConnectionStateChanged(state, networkType);
    }

    @Test
    public void wifiCountsOnlyWhenCompletedEvenInAirplaneMode() {
        setAirplaneMode(1);
        setWifi(SupplicantState.ASSOCIATING);
        // Associating is not enough, so the status is "not connected" even though Wi-Fi is being
        // set up.
        networkChanges();
        assertEquals("not connected", engineStatus());

        setWifi(SupplicantState.COMPLETED);
        networkChanges();
        assertEquals("connected", engineStatus());
    }

    @Test
    public void airplaneModeWithoutWifiIsNotConnected() {
        // Airplane mode is off here, so a connected LTE data link alone gives "connected".
        mobileDataChangesTo(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("connected", engineStatus());

        setAirplaneMode(1);
        // With airplane mode on and no completed Wi-Fi, the next event reports "not connected"
        // even though the last mobile data report was connected LTE.
        networkChanges();
        assertEquals("not connected", engineStatus());
    }

    @Test
    public void mobileDataCountsOnlyWhenConnectedOnAFastType() {
        mobileDataChangesTo(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("connected", engineStatus());

        mobileDataChangesTo(TelephonyManager.NETWORK_TYPE_EDGE);
        // EDGE is not one of the types that count, so the same connected state now reports "not
        // connected".
        assertEquals("not connected", engineStatus());

        mobileDataChangesTo(TelephonyManager.NETWORK_TYPE_LTE);
        // A disconnected state on LTE also gives "not connected": both a connected state and a
        // fast type are needed.
        mobileDataChangesTo(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("not connected", engineStatus());
    }

    @Test
    public void onDestroyUnregistersBoth() {
        TelephonyManager telephonyManager = activity.getSystemService(TelephonyManager.class);
        // The controller takes the activity through pause and stop before destroy, as the system
        // would.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // LISTEN_NONE means the listener was registered again with no events, which is how a
        // telephony listener is removed.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephonyManager).getEventFlags());
    }
}
