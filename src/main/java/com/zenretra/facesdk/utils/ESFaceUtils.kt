/*
 * Identifies the hardware family from Build.MODEL, Build.DISPLAY, system properties and display
 * metrics, and wraps device actions: reboot and shutdown, setting the clock, opening Wi-Fi
 * settings, and reading the process name or IMEI. Many model checks build on each other; for
 * example isGT falls back to isGTR366S, which also covers the R860-S and C6/T6 models. The device
 * number comes first from faceSdkApplication's configured number, then from a GT serial property,
 * then from the platform serial, and getDeviceNumber asks ESSystem to reboot when it resolves to
 * "unknown". The only shared state is the isRK3568Large cache, which is filled on first use.
 */
package com.zenretra.facesdk.utils

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.activity.ESShutdownActivity
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.faceSdkApplication
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class ESFaceUtils {
    companion object {

        //RK 设备的工厂设备号，通过这个号可以判断是否是工厂设备
        const val RK_FACTORY_DEVICE_NUMBER = "T0"

        @JvmStatic
        fun getDeviceNumber(): String {
            // apply is inline, so the `return ""` inside the block returns from getDeviceNumber
            // itself: after the reboot is requested, the caller gets an empty string instead of
            // "unknown". "unknown" matches Build.UNKNOWN, which the platform serial reports when
            // it is unavailable.
            return getESDeviceNumber().apply {
                if (this == "unknown") {
                    sysPrint("ESFaceUtils DeviceNumber Error $this")
                    ESSystem.instance().systemManager.reboot("设备号异常")
                    return ""
                }
            }
        }

        /**
         * Resolution order: the configured number unless forceSystemSerial is set; a null or ""
         * config value falls through. Next, for R229 and the R366-S family, the persist.radio.sn
         * property. Last, the platform serial. On API 26+ Build.getSerial needs the phone-state
         * permission, and its SecurityException is not caught here.
         */
        fun getESDeviceNumber(forceSystemSerial: Boolean = false): String {
            val customSerial = if (forceSystemSerial) null else faceSdkApplication().config.deviceNumber
            return if (!customSerial.isNullOrEmpty()) {
                customSerial
            } else if (isGTR229() || isGTR366S()) {
                var deviceNumber = getSystemPropertiesGT("persist.radio.sn")
                // The property is only accepted when it has 1 to 10 characters; an empty or
                // 12-character value falls back to the platform serial.
                if (deviceNumber.isNotEmpty() && deviceNumber.length <= 10) {
                    deviceNumber
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Build.getSerial()
                    } else {
                        Build.SERIAL
                    }

                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Build.getSerial()
                } else {
                    Build.SERIAL
                }
            }
        }

        @JvmStatic
        fun reboot(reason: String = "") {
            // reboot and shutdown differ only in the integer mode handed to ESShutdownActivity, 0
            // here and 1 in shutdown, along with the reason text.
            ESShutdownActivity.start(globalApplication(), 0, reason)
        }

        @JvmStatic
        fun shutdown(reason: String = "") {
            ESShutdownActivity.start(globalApplication(), 1, reason)
        }

        @JvmStatic
        fun setSystemTime(time: Long) {
            try {
                // Per the log text, a true result means the target is within 1000 ms of the
                // current clock, so the clock is left unchanged.
                if (time.isIntervalTimePeriod(1000)) {
                    logInfo("更新时间失败：需要更新的时间和系统时间相差不到 1 秒")
                    return
                }
                val alarmManager: AlarmManager =
                    globalApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // AlarmManager.setTime needs the system SET_TIME permission; a SecurityException
                // without it is caught below and only printed.
                alarmManager.setTime(time)
            } catch (e: Exception) {
                e.printStackTrace()
                sysPrint(e)
            }
        }

        /**
         * R900P, 是GT 设备
         * R366-C, 是GT 设备
         * R366-B, 是GT 设备
         * R366, 是GT 设备, 可能是R366 大屏
         * R350，他是工控机
         * R229，渣渣GT
         */
        @JvmStatic
        fun isGT(): Boolean {
            // R350 counts as GT here even though the KDoc above describes it as an industrial PC.
            // Any unlisted model is GT only through the R366-S family or the "msm8953 for arm64"
            // model string.
            return when (Build.MODEL) {
                "R900P" -> true
                "R366" -> true
                "R366-C" -> true
                "R366-B" -> true
                "R350" -> true
                "R229" -> true
                else -> isGTR366S() || isGTPopPay(Build.MODEL)
            }
        }

        @JvmStatic
        fun isGTR900P(): Boolean {
            return Build.MODEL == "R900P"
        }

        @JvmStatic
        fun isGTR366(): Boolean {
            // R366 models count only on a screen that isR900ScreenSize rejects; isGTR366Mobile
            // covers the same models when that check passes, so the two results do not overlap for
            // these three models.
            return when (Build.MODEL) {
                "R366" -> true
                "R366-C" -> true
                "R366-B" -> true
                else -> false
            } && !isR900ScreenSize()
        }

        /**
         * 是否是R366 的大屏模式
         */
        @JvmStatic
        fun isGTR366Mobile(): Boolean {
            // && binds tighter than ||, so C6/RS50/T6/RS51 return true without a screen check,
            // while the when result is ANDed with isR900ScreenSize. Example: "T6" gives true at
            // once; "R366" on a landscape 1920x1080 screen gives false.
            return isGTT6Mobile() || isGTC6Mobile() || when (Build.MODEL) {
                "R366" -> true
                "R366-C" -> true
                "R366-B" -> true
                "R800C" -> true
                else -> isGTR366S()
            } && isR900ScreenSize()
        }

        /**
         * R366-S 的模块是一样的
         */
        @JvmStatic
        fun isGTR366S(): Boolean {
            // This family also includes R860-S, CM500, C6, RS50, T6 and RS51 through the helpers.
            // All of them therefore take the persist.radio.sn path in getESDeviceNumber and the GT
            // date parsing in getSystemVersionModifyDate.
            return when (Build.MODEL) {
                "R366-S" -> true
                "UPDA" -> true
                "R366C-S" -> true
                else -> isGTR860S(Build.MODEL) || isGTC6orGTT6(Build.MODEL)
            }
        }

        @JvmStatic
        fun isGTR229(): Boolean {
            return Build.MODEL.equals("R229")
        }

        @JvmStatic
        fun isGTR229V2(): Boolean {
            // A null property makes `?.contains` null, and `== true` turns that into false.
            val version = ESSystem.instance().systemManager.getSystemProperties("gsm.version.baseband")
            return isGTR229() && version?.contains("SC200EEMDA") == true
        }

        fun isR350(): Boolean {
            return Build.MODEL == "R350"
        }

        /**
         * 大屏跟R366-S 射频模块是一样的
         */
        fun isGTR860S(model: String = Build.MODEL): Boolean {
            // The model parameter defaults to Build.MODEL, so callers can also test any other
            // model string.
            return when (model) {
                "R860-S" -> true
                "CM500" -> true
                else -> false
            }
        }

        /**
         * C6 和T6 的模块以及操作方式是一样的
         */
        @JvmStatic
        fun isGTC6orGTT6(model: String = Build.MODEL): Boolean {
            return isGTC6Mobile(model) || isGTT6Mobile(model)
        }

        @JvmStatic
        fun isGTC6Mobile(model: String = Build.MODEL): Boolean {
            return when (model) {
                "C6" -> true
                "RS50" -> true
                else -> false
            }
        }

        @JvmStatic
        fun isGTT6Mobile(model: String = Build.MODEL): Boolean {
            return when (model) {
                "T6" -> true
                "RS51" -> true
                else -> false
            }
        }

        /**
         * Calls the hidden SystemProperties.get(String) through reflection. Because the method is
         * static, the receiver passed to invoke is ignored. Any lookup or invoke failure is
         * printed and yields "".
         */
        private fun getSystemPropertiesGT(systemPropName: String): String {
            var systemProp = ""
            try {
                val classType = Class.forName("android.os.SystemProperties")
                val getMethod = classType.getMethod("get", String::class.java)
                val enum = getMethod.invoke(classType, systemPropName)
                systemProp = enum?.toString() ?: ""
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return systemProp
        }


        /**
         * R900 特殊屏 多用途场合
         * 不用多用途    true false true     false
         * 1 widthPixels is 2080, heightPixels:1344    1080 1944 1134 GT 显示修改
         * 2 widthPixels is 1080, heightPixels:1920 1920 显示不需要修改
         * 3 2080 * 1440
         * Math.max(width, height)
         */
        private fun isR900ScreenSize(): Boolean {
            // True for heights 1344, 1440 or 2080 with width 720 or 1080, or for any device
            // isLandscapeDevice does not report as landscape. Example: 1080x2080 is true; 800x1280
            // portrait is true through the second branch; 1920x1080 landscape is false.
            val resources = globalApplication().resources
            val dm = resources.displayMetrics
            val heightPixels = dm.heightPixels
            Log.d("屏幕尺寸", "$ outMetrics.widthPixels :${dm.widthPixels}  heightPixels $heightPixels  ")
            return ((heightPixels == 1344 || heightPixels == 1440 || heightPixels == 2080)
                    && ((dm.widthPixels == 720) || (dm.widthPixels == 1080)))
                    || isLandscapeDevice().not()
        }


        fun isGTPopPay(model: String = Build.MODEL): Boolean {
            return when (model) {
                "msm8953 for arm64" -> true
                else -> false
            }
        }

        /**
         * RK3288 设备和 RK3568 设备的通用判断方式
         */
        @JvmStatic
        fun isRK(): Boolean {
            // A device is RK when any listed chip check matches, so K56 and YT models (through
            // isRK3568) and F66C (through isRK3566) count too.
            return isRK3288() || isRK3568() || isRK3399() || isZGRK3399() || isRK3128() || isRK3566()
        }


        @JvmStatic
        fun isRK3288(): Boolean {
            return Build.MODEL.equals("rk3288")
        }

        @JvmStatic
        fun isSamsung6818(): Boolean {
            return Build.MODEL.equals("AOSP")
        }

        @JvmStatic
        fun isRK3568(): Boolean {
            return Build.MODEL.equals("F68V1_0") || isRKK56()
        }

        @JvmStatic
        fun isRKK56(): Boolean {
            return Build.MODEL.equals("K56") || isYMYTRKK56()
        }

        @JvmStatic
        fun isRK3399(): Boolean {
            return Build.MODEL.equals("rk3399")
        }

        @JvmStatic
        fun isRK3128(): Boolean {
            return Build.MODEL.equals("rk3128")
        }

        /**
         * 判断是否是K28 rk3288 设备
         * K28_R_ZN_256G_v
         * K28_R_ZN_128G_v
         */
        fun isK28RK3288(): Boolean {
            val display = Build.DISPLAY
            // K28 boards are told apart from other rk3288 devices only by the Build.DISPLAY
            // prefix.
            return isRK3288() && display.startsWith("K28")
        }

        /**
         * 是RK35686 风格
         * 双色灯
         * 标识符
         * 操作系统：Android 2D
         * 底层代码风格：AOSP
         * 构建指纹：rockchip RK35xx_R/RK35xx_R/RK35xx:11/RK35xx_R-userdebug/11
         * Android_2D_20230518_090437/123456:userdebug/release-keys
         *
         * 双色单灯
         * 手机标识符
         * 操作系统：Android 2D
         * 底层代码风格：AOSP
         * 构建指纹：rockchip RK35xx_R/RK35xx_R/RK35xx:11/RK35xx_R-userdebug/11
         * Android_2D_20230530_172739/123456:userdebug/release-keys
         */
        fun isRK3568Large(): Boolean {
            // K56 and YT models return true before the cache is read or written. Otherwise the
            // first call decides the value: only the property text exactly "true" counts. Failing
            // that, the screen must be 1920 wide and 1080 or 1024 high. The result is kept for the
            // life of the process, so a later rotation does not change it. Example: 1920x1080
            // gives true; 1080x1920 gives false.
            if (isRKK56()) return true
            if (isRK3568Large != null) {
                return isRK3568Large!!
            }
            isRK3568Large = ESSystem.instance().systemManager.getSystemProperties("persist.qz.single_lamp") == "true"
            if (isRK3568Large != true) {
                val dm = globalApplication().resources.displayMetrics
                isRK3568Large = dm.heightPixels.run {
                    if (this == 1080 || this == 1024) {
                        dm.widthPixels == 1920
                    } else {
                        false
                    }
                }
            }
            return isRK3568Large!!
        }

        /**
         * null means not yet computed; only isRK3568Large() sets it.
         */
        private var isRK3568Large: Boolean? = null

        /**
         * 1920 *  1200  1200px / 240DPI = 5in
         */
        fun isZGRK3399(): Boolean {
            return Build.MODEL == "pes-x2"
        }

        /**
         * RK3566 设备的通用判断方式
         */
        fun isRK3566(): Boolean {
            return Build.MODEL.equals("F66V1_0") || isRK3566C()
        }

        /**
         * 手机？
         */
        fun isRK3566C(): Boolean {
            return Build.MODEL.equals("F66C")
        }

        /**
         * 型号为 YT 的 3568 设备
         */
        @JvmStatic
        fun isYMYTRKK56(): Boolean {
            return Build.MODEL.equals("YT")
        }

        /**
         * 手机支持呼吸灯
         * 3568 A_20220325 才支持
         * 风格相同的平板样机没有修改一样需要增加呼吸灯
         */
        @JvmStatic
        fun isSupportBreathingLight(): Boolean {
            // Non-3568 models stop here, so the date check below only applies to F68V1_0, K56 and
            // YT.
            if (isRK3568().not()) {
                return false
            }
            // The value is yyyyMMdd as a number. Example: 20220401 passes; 20230601 is excluded by
            // name; a parse failure gives 0 and therefore false.
            val updateDate = getSystemVersionModifyDate()
            //20220325日期之后才有的呼吸灯功能，如果是RK3288，在这里就过滤了
            //因为3568之前的日期小于当前日期
            return updateDate >= 20220325 && updateDate != 20230601L
        }

        @JvmStatic
        fun getSystemVersionModifyDate(): Long {
            try {
                var display = Build.DISPLAY
                // GT R366-S family and R229 builds keep the date in the second dot- or
                // underscore-separated field. Example: "R366S.20220325.1" gives 20220325, and
                // "R229_20220325" gives 20220325. "A.20220325" gives 0 because the dot branch
                // needs three or more parts, and the underscore branch is then skipped.
                if ((isGTR366S() || isGTR229())) {
                    if (display.contains(".")) {
                        val split = display.split(".")
                        if (split.size > 2) {
                            val dateStr: String = split[1]
                            return dateStr.toLongOrNull() ?: 0L
                        }
                    } else if (display.contains("_")) {
                        val split = display.split("_")
                        if (split.size > 1) {
                            val dateStr: String = split[1]
                            return dateStr.toLongOrNull() ?: 0L
                        }
                    }
                } else {
                    // Other builds keep the date inside the last parentheses. Example:
                    // "x(20220325.1)" gives 20220325, and "x(20220325)" gives 20220325. Without
                    // both brackets the result is 0; if the last ")" comes before the last "(",
                    // subSequence throws, the catch prints it, and the result is 0.
                    if (display.contains("(") && display.contains(")")) {
                        display = display.subSequence(display.lastIndexOf("(") + 1, display.lastIndexOf(")")).toString()
                        if (display.contains(".")) {
                            return display.split(".")[0].toLongOrNull() ?: 0L
                        }
                        return display.toLongOrNull() ?: 0L
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return 0L
        }

        fun isYMYTRK(): Boolean {
            // This goes through getDeviceNumber, so on an "unknown" serial even this check
            // requests a reboot, and then returns false because "" does not start with "Y".
            return getDeviceNumber().startsWith("Y") && isRK()
        }

        @JvmStatic
        fun isDD3566(): Boolean {
            return Build.MODEL.equals("ZHYL_RK3566_R")
        }

        /**
         * 十寸
         * 1920 1080 1080 宽x高
         * 横向竖放合计高度 = (1080 导航栏状态栏高度) 底部虚拟按键  +  1920 内容显示高度
         * 1064
         *
         */
        @JvmStatic
        fun is10801920Portrait(): Boolean {
            val resources = globalApplication().resources
            val dm = resources.displayMetrics
            val heightPixels = dm.heightPixels
            // 1864 allows for a 1920 screen from which the system bars have been subtracted, as
            // the KDoc describes.
            return dm.widthPixels == 1080 && (heightPixels == 1864 || heightPixels == 1920)
        }

        @JvmStatic
        fun isLandscapeDevice(activity: Activity? = null): Boolean {
            if (getDeviceModel() == 200) {
                return true // 设备型号 200 一律视为横屏
            }
            // With an activity, getRealMetrics reports the full panel including system bars;
            // without one, the application resource metrics are used. The comparison is strict, so
            // a square screen is not landscape.
            val display = when {
                activity != null -> {
                    var realMetrics = DisplayMetrics()
                    activity.windowManager.defaultDisplay.getRealMetrics(realMetrics)
                    realMetrics
                }
                else -> globalApplication().resources.displayMetrics
            }
            return display.widthPixels > display.heightPixels
        }


        /**
         * 打开无线网络设置页面
         * 兼容android 7.1.系统API修改
         */
        fun openWifiManager(activity: Activity, backText: String, nextText: String) {
            // Android 7.1 (N_MR1) gets the Wi-Fi picker action; every other level opens the
            // general Wi-Fi settings.
            val action = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                WifiManager.ACTION_PICK_WIFI_NETWORK
            } else {
                Settings.ACTION_WIFI_SETTINGS
            }
            val intent = Intent(action).apply {
                putExtra("extra_prefs_show_button_bar", true)
                //button_bar 显示的文字
                putExtra("extra_prefs_set_back_text", backText)
                putExtra("extra_prefs_set_next_text", nextText)

                putExtra("not_back_parent", true)
            }
            // The result comes back to the activity's onActivityResult with request code 100.
            activity.startActivityForResult(intent, 100)
        }

        @JvmStatic
        fun getProcessName(pid: Int): String? {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/proc/" + pid + "/" + "cmdline"))
                var processName: String? = reader.readLine()
                if (!TextUtils.isEmpty(processName)) {
                    processName = processName?.trim { it <= ' ' }
                }
                return processName
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }

            }
            return null
        }

        @JvmStatic
        fun getImei(context: Context, slotIndex: Int = 0): String? {
            return try {
                // If the service is missing or not a TelephonyManager, the method returns null
                // before any IMEI call.
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    ?: return null
                // On API 26+ the IMEI is read per SIM slot. Older levels use the deprecated
                // deviceId, which ignores slotIndex. A missing phone permission raises
                // SecurityException, which is caught below and gives null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return telephonyManager.getImei(slotIndex)
                } else {
                    @Suppress("deprecation")
                    telephonyManager?.deviceId
                }
            } catch (se: SecurityException) {
                se.printStackTrace()
                null
            } catch (e: Exception) {
                e.printStackTrace();
                null
            }
        }
    }
}
