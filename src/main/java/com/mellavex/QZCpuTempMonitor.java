/*
 * Polls the CPU temperature from sysfs every 2 seconds, reports each reading to a callback and, on
 * two device types, switches a fan GPIO with time-based hysteresis. getInstance builds one shared
 * instance. startMonitor creates a Handler on the calling thread's Looper and posts the first
 * poll, and each poll reposts itself until stopMonitor removes the pending message and clears the
 * handler, callback and GPIO. A second startMonitor before stopMonitor is refused.
 */
package com.mellavex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

final class QZCpuTempMonitor {

    private static final String TAG = QZCpuTempMonitor.class.getSimpleName();

    private static final int MSG_GET_NEW_TEMP = 1;

    private static boolean mHasStartMonitor;

    private static QZCpuTempMonitor mInstance;

    private static Handler mUIHandler;
    private Context mContext;
    private QZGpio mFanGpio;
    private int mPowerOnTemp;
    /**
     * Holds the last reading in raw sysfs units, or -100 before the first read and after a failed
     * one.
     */
    private int mTemperature = -100;
    private long mPowerOnFanTime = 0;
    private long mPowerOffFanTime = 0;

    private QZhengIFManager.QZhengIFCallBack mCallBack;

    private QZCpuTempMonitor(Context context) {
        mContext = context;
        mFanGpio = null;
    }

    /**
     * Only the first call builds the object, so later calls ignore their context argument.
     */
    public static QZCpuTempMonitor getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QZCpuTempMonitor(context);
            mHasStartMonitor = false;
            mUIHandler = null;
        }
        return mInstance;
    }

    public boolean startMonitor(int powerOnTemp, QZhengIFManager.QZhengIFCallBack callBack) {
        if (mHasStartMonitor || mUIHandler != null) {
            Log.e(TAG, "The CPU temperature monitor has been started.");
            return false;
        }

        // Scaled by 1000 to compare with the raw sysfs value, e.g. powerOnTemp 60 gives a
        // threshold of 60000, and a reading of 45123 is below it.
        mPowerOnTemp = powerOnTemp * 1000;

        String DeviceType = SystemProperties.get("ro.qz.DeviceType", "");
        if ("KQ208".equals(DeviceType) || "XF108".equals(DeviceType)) {
            // GPIO 1 from the manager serves as the fan switch; on any other device type no fan is
            // driven and only the callback runs.
            mFanGpio = QZhengGPIOManager.getInstance(mContext).getGPIO(1);
        }else{
            mFanGpio = null;
        }

        if (mFanGpio != null) {
            // Both timestamps start at now, so the first switch-on waits more than 10 s and the
            // first switch-off more than 20 s.
            mPowerOnFanTime = mPowerOffFanTime = System.currentTimeMillis();
        }

        mCallBack = callBack;
        // Built with no Looper argument, so polls run on the thread that called startMonitor,
        // which must have a Looper.
        mUIHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what != MSG_GET_NEW_TEMP) {
                    return;
                }

                try {
                    FileInputStream input = new FileInputStream("/sys/class/thermal/thermal_zone0/temp");
                    mTemperature = 0;
                    // The leading ASCII digits are parsed, up to the first non-digit or the
                    // end of the file, e.g. "45123" gives 45123.
                    int c;
                    while ((c = input.read()) >= '0' && c <= '9') {
                        mTemperature *= 10;
                        mTemperature += c - '0';
                    }
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to read temperature of CPU");
                    // The callback then receives -100, and the fan branch treats it as below the
                    // threshold.
                    mTemperature = -100;
                }

                // Switch the fan on or off depending on the temperature
                if (mFanGpio != null) {
                    long nowTime = System.currentTimeMillis();
                    // While hot, each poll sets the pin again and refreshes mPowerOnFanTime, so
                    // the fan turns off at the first cool poll more than 20 s after the last hot
                    // one; while cool, mPowerOffFanTime is refreshed the same way, so it turns on
                    // at the first hot poll more than 10 s after the last cool one. A reading
                    // equal to the threshold changes nothing.
                    if (mTemperature > mPowerOnTemp
                            && (nowTime - mPowerOffFanTime) > 10000) {
                        mFanGpio.setValue(1);
                        mPowerOnFanTime = nowTime;
                    } else if (mTemperature < mPowerOnTemp
                            && (nowTime - mPowerOnFanTime) > 20000) {
                        mFanGpio.setValue(0);
                        mPowerOffFanTime = nowTime;
                    }
                }

                if (mCallBack != null) {
                    mCallBack.onNewTemperature(mTemperature);
                }

                // Reposting from inside the handler keeps the 2 s loop alive; stopMonitor ends it
                // by removing this pending message.
                mUIHandler.sendEmptyMessageDelayed(MSG_GET_NEW_TEMP, 2000);
            }
        };


        mHasStartMonitor = true;
        mUIHandler.sendEmptyMessageDelayed(MSG_GET_NEW_TEMP, 2000);
        return true;
    }

    /**
     * Does nothing when not started; afterwards startMonitor can be called again.
     */
    public void stopMonitor() {
        if (!mHasStartMonitor) {
            return;
        }

        mHasStartMonitor = false;
        if (mUIHandler.hasMessages(MSG_GET_NEW_TEMP)) {
            mUIHandler.removeMessages(MSG_GET_NEW_TEMP);
        }

        mUIHandler = null;
        mCallBack = null;
        mFanGpio = null;
        mPowerOnTemp = 0xFFFF;
    }
}
