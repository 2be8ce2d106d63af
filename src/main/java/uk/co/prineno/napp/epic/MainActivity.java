/*
 * Works out whether the device has a usable network and pushes each change to native code through
 * networkStatusChange. Two system listeners, registered in onCreate and removed in onDestroy, feed
 * two shared volatile flags. A ConnectivityManager callback rechecks Wi-Fi through
 * updateNetworkConnection whenever any network appears or is lost. A PhoneStateListener records
 * the cellular data state. getNetworkStatus merges the flags, checking Wi-Fi first, then airplane
 * mode, then cellular data, and each update path reports the merged result straight away.
 */
package uk.co.prineno.napp.epic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.epicgames.mobile.eossdk.EOSSDK;

public class MainActivity extends uk.co.prineno.napp.MainActivity {

    static {
        // Runs once at class initialization, so the library is loaded before any instance exists.
        System.loadLibrary("EOSSDK");
    }

    ConnectivityManager                     m_connectivityManager   = null;
    TelephonyManager                        m_telephonyManager      = null;
    ConnectivityManager.NetworkCallback     m_networkCallback       = null;
    PhoneStateListener                      m_phoneStateListener    = null;

    /**
     * Written only by the phone state listener; volatile so a write on one thread is seen by reads
     * on another.
     */
    private volatile boolean m_dataAvailable = false;
    private volatile boolean m_WifiAvailable = false;
    /**
     * The order matters: Wi-Fi is checked before airplane mode, so Wi-Fi with airplane mode on
     * still returns true, while airplane mode with only a stale cellular flag of true returns
     * false.
     */
    public boolean getNetworkStatus() {
        // We are connected to wifi so all is good
        if (m_WifiAvailable)
        {
            return true;
        }

        // We are in airplane mode so everything is disabled
        if (Settings.System.getInt(this.getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            return false;
        }

        // data status is derived from the PhoneStateListener callback.
        return m_dataAvailable;
    }

    /**
     * Bound to native code; it receives the merged status from getNetworkStatus after each
     * listener update.
     */
    public native void networkStatusChange(boolean connected);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EOSSDK.init(this);

        // The builder defaults set no transport, so the callback hears about networks of any type,
        // not just Wi-Fi.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .build();

        // Both callbacks ignore which network changed and simply recompute Wi-Fi state from
        // WifiManager.
        m_networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                updateNetworkConnection();
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                updateNetworkConnection();
            }
        };

        m_connectivityManager = getSystemService(ConnectivityManager.class);
        m_connectivityManager.registerNetworkCallback(networkRequest, m_networkCallback);

        m_phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                super.onDataConnectionStateChanged(state, networkType);

                // Data counts only while connected, and then the network type decides. Any
                // unknown or unlisted type counts as no data.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        m_dataAvailable = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        m_dataAvailable = true;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        m_dataAvailable = false;
                        break;
                    default:
                        m_dataAvailable = false;
                        break;
                }
                // Applied after the switch so it overrides it; for example, LTE in any state other
                // than DATA_CONNECTED ends as false.
                if (state != TelephonyManager.DATA_CONNECTED) {
                    m_dataAvailable = false;
                }

                networkStatusChange(getNetworkStatus());
            }
        };
        m_telephonyManager = getSystemService(TelephonyManager.class);
        m_telephonyManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        // Reports an initial status at startup; cellular data still reads false here unless the
        // listener has already fired.
        updateNetworkConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each field is set to null after removal, so a second onDestroy call skips both
        // unregistrations.
        if (m_networkCallback != null) {
            m_connectivityManager.unregisterNetworkCallback(m_networkCallback);
            m_networkCallback = null;
        }
        if (m_phoneStateListener != null) {
            m_telephonyManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            m_phoneStateListener = null;
        }
    }

    /**
     * Called from onCreate and from both network callbacks; Wi-Fi counts only when it is enabled
     * and the supplicant state is COMPLETED.
     */
    void updateNetworkConnection() {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            SupplicantState supState = wifiInfo.getSupplicantState();
            // COMPLETED means association and authentication have finished; for example, a network
            // still AUTHENTICATING counts as no Wi-Fi.
            m_WifiAvailable = supState == SupplicantState.COMPLETED;
        }
        else
        {
            m_WifiAvailable = false;
        }

        networkStatusChange(getNetworkStatus());
    }
}
