/*
 * Watches Wi-Fi broadcasts between startTracking and stopTracking and passes them on to the
 * listener. The receiver runs on a handler of the given looper, so listener callbacks arrive on
 * that looper's thread. Scan results rebuild the access-point list, each entry paired with its
 * saved configuration, and getAccessPoints hands out copies of that list under the same lock.
 */
package com.mellavex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.qzheng.QZhengServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the Wi-Fi state and scan results on the given looper and tells the listener.
 */
public class WifiTracker {
    public interface WifiListener {
        void onWifiStateChanged(int state);
        void onConnectedChanged();
        void onAccessPointsChanged();
    }

    private final Context mContext;
    private final WifiListener mListener;
    private final Handler mHandler;
    private final WifiManager mWifiManager;
    private final List<AccessPoint> mAccessPoints = new ArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra reads as WIFI_STATE_UNKNOWN.
                mListener.onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                mListener.onConnectedChanged();
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // The list is rebuilt before the listener is told, so getAccessPoints inside
                // onAccessPointsChanged sees the new results.
                updateAccessPoints();
                mListener.onAccessPointsChanged();
            }
        }
    };

    public WifiTracker(Context context, WifiListener listener, QZhengServiceManager service, Looper looper) {
        mContext = context;
        mListener = listener;
        mHandler = new Handler(looper);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getManager() { return mWifiManager; }

    public void startTracking() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(mReceiver, filter, null, mHandler);
        // Requests a first scan; its results arrive later as SCAN_RESULTS_AVAILABLE_ACTION through
        // the receiver.
        mWifiManager.startScan();
    }

    public void stopTracking() {
        // Only valid after startTracking, because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        mContext.unregisterReceiver(mReceiver);
    }

    public synchronized List<AccessPoint> getAccessPoints() {
        // Returns a copy, so callers can iterate while the next scan rebuilds the list.
        return new ArrayList<>(mAccessPoints);
    }

    @SuppressWarnings("MissingPermission")
    private synchronized void updateAccessPoints() {
        // Rebuilt from scratch, so networks missing from the latest scan drop out.
        mAccessPoints.clear();
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        for (ScanResult result : mWifiManager.getScanResults()) {
            WifiConfiguration saved = null;
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    // Saved SSIDs are kept in quotes, so scan SSID Home matches config SSID
                    // "Home". There is no break, so with duplicates the last match wins.
                    if (AccessPoint.convertToQuotedString(result.SSID).equals(config.SSID)) saved = config;
                }
            }
            mAccessPoints.add(new AccessPoint(result, saved));
        }
    }
}
