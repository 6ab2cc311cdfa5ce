package com.gallavio.platform.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * NetworkStatus read from the Android connectivity and telephony services of the application
 * context. Each query reads the current state.
 */
public class AndroidNetworkStatus implements NetworkStatus {

    private final Context context;

    public AndroidNetworkStatus() {
        // Requires the PlatformEnvironment instance to be a PlatformEnvironmentImpl with its
        // context set before the first instance is made; otherwise the cast fails.
        context = ((PlatformEnvironmentImpl)PlatformEnvironment.getInstance()).getAppContext();
    }

    /**
     * @return true if airplane mode is on
     */
    public boolean isRadioOff() {
        // The default 0 counts a missing setting as airplane mode off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWiFiConnected() {
        // Looks at the Wi-Fi network whether or not it is the active one.
        NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public boolean isMobileConnected() {
        NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    /**
     * @return the type of the active mobile connection, MOBILE_TYPE_UNKNOWN if there is none
     */
    public int getMobileNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only the active network counts: a connected mobile network behind an active Wi-Fi gives
        // MOBILE_TYPE_UNKNOWN.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return MOBILE_TYPE_UNKNOWN;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            // EDGE is counted as GPRS.
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return MOBILE_TYPE_GPRS;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return MOBILE_TYPE_UMTS;
            // Every other subtype, including the faster ones not listed, gives
            // MOBILE_TYPE_UNKNOWN.
            default:
                return MOBILE_TYPE_UNKNOWN;
        }
    }

    /**
     * Not the opposite of isConnected: a network that is still connecting is neither.
     */
    public boolean isDisconnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // With no active network the device counts as disconnected.
        return info == null || info.getState() == NetworkInfo.State.DISCONNECTED;
    }

    public boolean isNetworkRoaming() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming of the registered mobile network, whether or not data goes over it;
        // isDataConnectionOverNetworkRoaming also requires the data to use it.
        return tm != null && tm.isNetworkRoaming();
    }

    /**
     * @return true if the active connection is a mobile one over a roaming network
     */
    public boolean isDataConnectionOverNetworkRoaming() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
                && info.isRoaming();
    }

    public boolean isDataRoamingEnable() {
        // The user's data roaming setting, not whether the device is roaming; a missing setting
        // counts as off.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING, 0) != 0;
    }

    private NetworkInfo getActiveNetworkInfo() {
        return getConnectivityManager().getActiveNetworkInfo();
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
