/*
 * Tracks device connectivity and passes connectivity changes to registered listeners. Loading the
 * class runs a static block that registers a broadcast receiver on the application context, so
 * GApp.sInstance must exist before any member is touched; shutdown undoes that registration and
 * drops every listener. On each broadcast the receiver reads the active network state and, outside
 * the connecting and disconnecting phases, sends the result of isNetworkAvailable to every
 * listener. The other static queries read ConnectivityManager or WifiManager on demand and combine
 * them with the user's wifi-only setting and the app's offline mode; several of them turn a
 * permission error or a missing service into false, null or an empty result.
 */
package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Observable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkConnectionManager {
    /**
     * Shared by all callers of the static API; a listener stays registered until removeListener or
     * shutdown.
     */
    private static final NetworkConnectionObservable mObservable = new NetworkConnectionObservable();

    private static class NetworkConnectionObservable extends Observable<NetworkConnectionListener> {
        public void onChangedAll(boolean connected) {
            // Holding the observer list lock for the whole dispatch means a listener that adds or
            // removes listeners from inside onChanged runs on the same thread and re-enters the
            // lock; other threads block until dispatch ends. The loop runs over a copy, so such a
            // listener does not break the iteration.
            synchronized (mObservers) {
                for (NetworkConnectionListener listener : new ArrayList<>(mObservers)) {
                    // A listener that throws is logged and skipped, so the remaining listeners
                    // still receive the change.
                    try {
                        listener.onChanged(connected);
                    }
                    catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
        }

        public boolean isEmpty() {
            return mObservers.isEmpty();
        }
    }

    public static interface NetworkConnectionListener {
        void onChanged(boolean isConnected);
    }

    /**
     * Registered for CONNECTIVITY_ACTION by the static block below.
     */
    private static BroadcastReceiver mSystemBroadCastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo.State state = getState();
            // Transitional states are ignored, so listeners only hear settled results. A null
            // state (no active network) passes this check, and isNetworkAvailable then reports
            // false, so listeners still learn that the connection was lost.
            if (state != NetworkInfo.State.CONNECTING && state != NetworkInfo.State.DISCONNECTING) {
                mObservable.onChangedAll(isNetworkAvailable());
            }
        }
    };

    static {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        GApp.sInstance.registerReceiver(mSystemBroadCastReciever, filter);
    }

    /**
     * True only when the active network is wifi and connected; a mobile connection, no active
     * network, a null ConnectivityManager or a SecurityException all give false.
     */
    public static boolean isWifiAvailable() {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                result = networkInfo != null
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected();
            } catch (SecurityException e) {
            }
        }
        return result;
    }

    /**
     * The receiver is not registered again afterwards, because the static block runs only once per
     * class load. Listeners can still be added, but no broadcasts reach them.
     */
    public static void shutdown() {
        mObservable.unregisterAll();
        GApp.sInstance.unregisterReceiver(mSystemBroadCastReciever);
    }

    /**
     * With wifi-only off this is always true; with it on, the result follows isWifiAvailable.
     */
    public static boolean canConnect() {
        boolean wifiRequested = GApp.sInstance.getUserSettings().isWifiOnly();
        return !wifiRequested || isWifiAvailable();
    }

    public static boolean isNetworkAvailable()
    {
        // Offline mode overrides the real connection: while it is on, this is false even when the
        // active network is CONNECTED.
        return !GApp.sInstance.getAppConfiguration().isOfflineMode() && NetworkInfo.State.CONNECTED == getState();
    }

    /**
     * Returns null when there is no active network or the query is refused, so callers must
     * compare the result rather than switch on it, because a switch on a null enum throws.
     */
    public static NetworkInfo.State getState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.getState();
                }
            } catch (SecurityException e) {
            }
        }

        return null;
    }

    /**
     * Probes the permission by calling getAllNetworkInfo: true only when that call returns an
     * array and does not throw SecurityException.
     */
    public static boolean isEnoughRights() {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                NetworkInfo[] array = connectivityManager.getAllNetworkInfo();
                result = array != null;
            } catch (SecurityException e) {
            }
        }

        return result;
    }

    /**
     * Android's Observable throws on a null or already registered listener, and that exception is
     * not caught here. The argument is returned so the caller can keep it for removeListener.
     */
    public static NetworkConnectionListener addListener(NetworkConnectionListener list) {
        mObservable.registerObserver(list);
        return list;
    }

    public static void removeListener(NetworkConnectionListener list) {
        try {
            // Unregistering a listener that was never registered throws IllegalStateException,
            // which is logged and ignored, so removing the same listener twice does not fail.
            mObservable.unregisterObserver(list);
        } catch (IllegalStateException ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * The SSID is returned only while wifi is the connected active network; otherwise, or when the
     * SSID is empty, the result is null.
     */
    public static String getNetworkId() {
        if (isWifiAvailable()) {
            WifiManager wifiManager = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && !TextUtils.isEmpty(info.getSSID()))
                {
                    return info.getSSID();
                }
            }
        }
        return null;
    }

    /**
     * Sorted with compareSignalLevel in ascending order, so the weakest network comes first and
     * the strongest last. Any error, including a null WifiManager, gives an empty list, but a null
     * from getScanResults is returned unchanged.
     */
    public static List<ScanResult> getWifiAvailableFiltered() {
        List<ScanResult> results = null;
        try {
            WifiManager wifiManager = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
            results = wifiManager.getScanResults();
            if (results != null && !results.isEmpty()) {
                Collections.sort(results, new Comparator<ScanResult>() {
                    @Override
                    public int compare(ScanResult lhs, ScanResult rhs) {
                        return WifiManager.compareSignalLevel(lhs.level, rhs.level);
                    }
                });
            }
        } catch(Throwable ignored) {
            results = new ArrayList<>();
        }
        return results;
    }

    /**
     * BSSID of the current access point; any error, such as a null WifiManager, is caught and
     * gives an empty string.
     */
    public static String getWifiMacRouterAddress() {
        WifiManager wifiManager = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            return (info != null) ? info.getBSSID() : "";
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the wlan0 hardware address first and asks WifiInfo only when that result is empty.
     */
    public static String getWifiMacAddress() {
        String result = getMACAddress("wlan0");
        if (TextUtils.isEmpty(result)) {
            try {
                WifiManager wifiManager = (WifiManager) GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    result = wifiManager.getConnectionInfo().getMacAddress();
                }
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Matches the interface name ignoring case and formats each byte as two uppercase hex digits
     * joined by colons; for example, bytes 0x02 and 0x1A become 02:1A once the trailing colon is
     * removed. No matching interface, a null address or any error gives an empty string.
     */
    private static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!interfaceName.equalsIgnoreCase(intf.getName())) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Throwable ex) {

        }
        return "";
    }

    public static boolean needPauseItemDueNetworkSettings()
    {
        // True when the user wants wifi only and wifi is not active, yet another network is
        // connected and offline mode is off, for example on mobile data.
        return GApp.sInstance.getUserSettings().isWifiOnly() && !NetworkConnectionManager.isWifiAvailable() && NetworkConnectionManager.isNetworkAvailable();
    }
}
