/*
 * Connects the device to one Wi-Fi network by SSID, optionally with static IP settings.
 * setConfiguration validates the address fields, stores the request, starts a background
 * HandlerThread with a WifiTracker on it, and enables Wi-Fi if needed. The tracker's first
 * access-point update then looks up the SSID and builds a WifiConfiguration from the stored
 * password. It passes that configuration with the IP settings to QZhengServiceManager, reports the
 * result through the callback and tears the tracker and thread down.
 */
package com.mellavex;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Slog;

import com.mellavex.wifi.AccessPoint;
import com.mellavex.wifi.WifiTracker;
import com.qzheng.QZhengServiceManager;

import java.util.regex.Pattern;

public class QZWifiConfigHelper implements WifiTracker.WifiListener {

    private static final String TAG = QZWifiConfigHelper.class.getSimpleName();

    private static final boolean DEBUG = false;

    private Context mContext;
    private HandlerThread mBgThread;
    private WifiTracker mWifiTracker;
    private WifiManager mWifiManager;

    /**
     * A non-null mSsid makes setConfiguration refuse, and only setConfiguration assigns it, so
     * each helper object accepts one request.
     */
    private String mSsid = null;
    private String mPassWord = null;
    private String mIp = null;
    private String mMask = null;
    private String mGateWay = null;
    private String mDns1 = null;
    private String mDns2 = null;

    private QZhengServiceManager mQZManager;

    private QZWifiConfigCallBack mWifiConfigCallback;

    public interface QZWifiConfigCallBack {
        public void onSetConfiguration(boolean ret);
    }

    public QZWifiConfigHelper(Context context) {
        mContext = context;
        mQZManager = new QZhengServiceManager(mContext);
    }

    public boolean setConfiguration(String ssid, String password, String ip,
                                    String mask, String gateWay, String dns1, String dns2,
                                    QZWifiConfigCallBack callBack) {
        // A null or empty SSID is rejected before anything is started or stored.
        if (mSsid != null || ssid == null || ssid.length() < 1) {
            return false;
        }

        // With a null ip, the mask, gateway and DNS values go unchecked and are passed on as
        // given.
        if (ip != null) {
            if (!checkIPValue(ip, mask, gateWay, dns1, dns2)) {
                return false;
            }
        }
        mBgThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mBgThread.start();

        mWifiTracker = new WifiTracker(mContext, this, mQZManager,
                mBgThread.getLooper());
        mWifiManager = mWifiTracker.getManager();

        mWifiConfigCallback = callBack;

        mSsid = ssid;
        mPassWord = password;
        mIp = ip;
        mMask = mask;
        mGateWay = gateWay;
        mDns1 = dns1;
        mDns2 = dns2;

        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }

        mWifiTracker.startTracking();

        return true;
    }

    private boolean checkIPValue(String ip, String mask, String gateWay,
                                 String dns1, String dns2) {

        Pattern p = Pattern
                .compile("(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$");

        // The gateway and first DNS server are required whenever an IP is given; only dns2 may be
        // null or empty.
        if (!isValidIpAddress(ip) || !isValidIpAddress(gateWay)
                || !isValidIpAddress(dns1)) {
            return false;
        }

        if (mask == null || !p.matcher(mask).matches()) {
            return false;
        }

        if (dns2 == null || dns2.length() == 0) {
            return true;
        }

        if (!isValidIpAddress(dns2)) {
            return false;
        }

        return true;
    }

    private boolean isValidIpAddress(String value) {

        if (value == null) {
            return false;
        }

        int start = 0;
        int end = value.indexOf('.');
        int numBlocks = 0;

        while (start < value.length()) {
            if (-1 == end) {
                end = value.length();
            }

            try {
                int block = Integer.parseInt(value.substring(start, end));
                if ((block > 255) || (block < 0)) {
                    Slog.e(TAG, "isValidIpAddress() : invalid 'block', block = "
                            + block);
                    return false;
                }
            } catch (NumberFormatException e) {
                Slog.e(TAG, "isValidIpAddress() : e = " + e);
                return false;
            }

            numBlocks++;

            start = end + 1;
            end = value.indexOf('.', start);
        }
        return numBlocks == 4 && !value.endsWith(".");
    }

    private WifiConfiguration getConfig(AccessPoint accessPoint) {

        if (accessPoint == null) {
            return null;
        }
        // A configuration already saved for this access point is reused; otherwise a new one is
        // made with the SSID in quotes.
        WifiConfiguration config = accessPoint.getConfig();
        if (config == null) {
            config = new WifiConfiguration();
            config.SSID = AccessPoint.convertToQuotedString(accessPoint
                    .getSsidStr());

        }

        // With a null password the security fields are left untouched.
        if (mPassWord != null) {
            config.allowedAuthAlgorithms.clear();
            config.allowedGroupCiphers.clear();
            config.allowedKeyManagement.clear();
            config.allowedPairwiseCiphers.clear();
            config.allowedProtocols.clear();
            int security = accessPoint.getSecurity();
            switch (security) {
                case AccessPoint.SECURITY_NONE:
                    config.allowedKeyManagement.set(KeyMgmt.NONE);
                    break;

                case AccessPoint.SECURITY_WEP:
                    config.allowedKeyManagement.set(KeyMgmt.NONE);
                    config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                    config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);

                    if (mPassWord.length() != 0) {
                        int length = mPassWord.length();
                        // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                        if ((length == 10 || length == 26 || length == 58)
                                && mPassWord.matches("[0-9A-Fa-f]*")) {
                            config.wepKeys[0] = mPassWord;
                        } else {
                            config.wepKeys[0] = '"' + mPassWord + '"';
                        }
                    }
                    config.wepTxKeyIndex = 0;
                    break;

                case AccessPoint.SECURITY_PSK:
                    config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                    if (mPassWord.length() != 0) {
                        // A 64-digit hex string is taken as a raw PSK; any other password is
                        // quoted as a passphrase.
                        if (mPassWord.matches("[0-9A-Fa-f]{64}")) {
                            config.preSharedKey = mPassWord;
                        } else {
                            config.preSharedKey = '"' + mPassWord + '"';
                        }
                    }
                    break;

                case AccessPoint.SECURITY_EAP:
                    config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                    config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                    config.enterpriseConfig = new WifiEnterpriseConfig();

                    // Only the password is set here; no EAP method or identity is filled in.
                    if (mPassWord.length() != 0) {
                        config.enterpriseConfig.setPassword(mPassWord);
                    }
                    break;

                default:
                    // Any other security type yields null, which onAccessPointsChanged reports as
                    // failure.
                    return null;
            }
        }

        return config;
    }

    @Override
    public void onWifiStateChanged(int state) {

    }

    @Override
    public void onConnectedChanged() {

    }

    @Override
    public void onAccessPointsChanged() {

        // After the first handled update the tracker is nulled, so later updates return here.
        if (mWifiTracker == null) {
            return;
        }

        boolean ret = false;
        // If Wi-Fi is not yet fully enabled at the first update, the request ends with a false
        // result instead of waiting.
        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {

            AccessPoint targetAccessPoint = null;
            String ssid = null;
            for (AccessPoint accessPoint : mWifiTracker.getAccessPoints()) {
                ssid = accessPoint.getSsidStr();
                // SSIDs must match exactly and the first match wins; no match leaves config null
                // and the result false.
                if (mSsid.equals(ssid)) {
                    targetAccessPoint = accessPoint;
                    break;
                }
            }

            WifiConfiguration config = null;
            if (targetAccessPoint != null) {
                config = getConfig(targetAccessPoint);
            }

            if (config != null) {
                ret = mQZManager.setWifiConfiguration(config, mIp,
                        mMask, mGateWay, mDns1, mDns2);
            }
        }

        // The callback runs on every completed attempt, success or failure, before teardown.
        if (mWifiConfigCallback != null) {
            mWifiConfigCallback.onSetConfiguration(ret);
        }
        // Stopping tracking and quitting the thread here makes each request single-shot.
        mWifiTracker.stopTracking();
        mBgThread.quit();
        mBgThread = null;
        mWifiManager = null;
        mWifiTracker = null;
    }
}
