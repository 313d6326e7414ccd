/*
 * Implements the system-manager interface for RK boards. Most calls go to ESSystem's
 * qZhengIFManager, while the launcher, aging-tool and install-dialog paths use intents and the
 * status bar uses a broadcast. The RK-suffixed overrides delegate to the plain methods or to the
 * manager. Board checks in RKUtils decide which launcher component to open and which install path
 * to take.
 */
package com.zenretra.face.system.system

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.util.ArrayMap
import android.util.Log

import androidx.core.content.FileProvider

import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.face.basesystem.system.ISystemManager
import com.zenretra.face.system.ESSystem
import com.zenretra.face.system.utils.RKUtils

import java.io.File

class RKSystemManager : ISystemManager {

    override fun openLauncher(activity: Activity) {
        val intent = Intent()

        // RK3568 and RK3566 open Launcher3's QuickstepLauncher, and other boards open the classic
        // Launcher activity.
        if (RKUtils.isRK3568() || RKUtils.isRK3566()) {
            intent.component = ComponentName("com.android.launcher3", "com.android.launcher3.uioverrides.QuickstepLauncher")
        } else {
            intent.component = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")
        }
        activity.startActivity(intent)
    }

    override fun reboot(reason: String) {
        ESLogHelper.sysPrintln("RKSystemManager reboot: $reason")
        ESSystem.instance().qZhengIFManager.reboot(false, reason, false)
    }

    override fun shutDownRK(reason: String) {
        ESSystem.instance().qZhengIFManager.shutdown(false, reason, false)
    }

    override fun setSelfStartingServiceRK(pkgName: String, className: String) {
        ESSystem.instance().qZhengIFManager.setBootService(pkgName, className)
    }

    override fun getSelfStartingServiceRK(): ArrayMap<String, String>? {
        val list = ESSystem.instance().qZhengIFManager.bootService
        return list
    }

    override fun replaceBootAnimationRK(absolutePath: String) {
        ESSystem.instance().qZhengIFManager.replaceBootAnimation(absolutePath)
    }

    override fun disableStatusBarRK(isForbidden: Boolean, statusBar: Boolean, navigationBar: Boolean) {
        disableStatusBar(isForbidden, statusBar, navigationBar)
    }

    override fun openAgingAppRK(activity: Activity) {
        // Only RK3288 starts the factory aging tool. On other boards, nothing happens.
        when {
            RKUtils.isRK3288() -> {
                val intent = Intent()
                intent.component = ComponentName("com.jw.factory.tool.x8.s10_2", "com.jw.factory.tool.module.main.activity.MainActivity")
                activity.startActivity(intent)
            }
        }
    }

    override fun startMonitorAppRK(pkgName: String, seconds: Int, isLauncher: Boolean) {
        startMonitorApp(pkgName, seconds, isLauncher)
    }

    override fun cancelMonitorAppRK() {
        cancelMonitorApp()
    }

    /**
     * Failures are printed and logged, not rethrown.
     */
    override fun setSystemProperties(key: String, value: String) {
        try {
            ESSystem.instance().qZhengIFManager.setSystemProperties(key, value)
        } catch (e: Exception) {
            e.printStackTrace()
            ESLogHelper.sysPrintln("RKSystemManager:setSystemProperties error $key $value ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Returns null if the manager call throws.
     */
    override fun getSystemProperties(key: String): String? {
        return try {
            ESSystem.instance().qZhengIFManager.getSystemProperties(key)
        } catch (e: Exception) {
            e.printStackTrace()
            ESLogHelper.sysPrintln("RKSystemManager getSystemProperties error $key ${Log.getStackTraceString(e)}")
            null
        }
    }

    /**
     * The watchdog is disabled before either path and is not re-enabled here. RK3568 and RK3566
     * install silently through the manager. Other boards hand a FileProvider URI to the system
     * installer and then kill this process.
     */
    override fun installApk(apkPath: String) {
        ESSystem.instance().watchdog.disableWatchdogRK()
        if (RKUtils.isRK3568() || RKUtils.isRK3566()) {
            ESLogHelper.sysPrintln("RKSystemManager installApk")
            ESSystem.instance().qZhengIFManager.installApkSilently(apkPath)
        } else {
            val file = File(apkPath)
            val intent = Intent(Intent.ACTION_VIEW)
            val apkUri =
                FileProvider.getUriForFile(
                    ESSystem.application(),
                    "${ESSystem.application().packageName}.fileprovider",
                    file
                )
            if (apkUri != null) {
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is required because the activity is started from the application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ESSystem.application().startActivity(intent)
                android.os.Process.killProcess(android.os.Process.myPid())
            } else {
                ESLogHelper.sysPrintln("RKSystemManager installApk Failure!!!!!")
            }
        }
    }

    override fun disableStatusBar(isForbidden: Boolean, statusBar: Boolean, navigationBar: Boolean) {
        // 禁用状态栏
        val intent = Intent("android.mellavex.action.statusbar")
        intent.putExtra("forbidden", isForbidden)
        intent.putExtra("status_bar", statusBar)
        intent.putExtra("navigation_bar", navigationBar)
        ESSystem.application().sendBroadcast(intent)
    }

    override fun startMonitorApp(pkgName: String, seconds: Int, isLauncher: Boolean) {
        ESSystem.instance().qZhengIFManager.setMonitorApp(pkgName, isLauncher, seconds)
        // As a launcher, the package is also written as the default home, and "home_setted" is
        // reset to "false".
        if (isLauncher) {
            setSystemProperties("persist.sys.default.home", pkgName)
            setSystemProperties("persist.sys.default.home_setted", "false")
        }
    }

    override fun cancelMonitorApp() {
        // Cancelling sends an empty package, zero seconds and isLauncher false, so no home
        // properties are written.
        startMonitorApp("", 0, false)
    }

}
