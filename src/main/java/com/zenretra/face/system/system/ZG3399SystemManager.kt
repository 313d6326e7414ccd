/*
 * Implements the system-manager interface for this board by turning requests into Android intents:
 * an explicit activity start for the launcher, a reboot activity launched from the application
 * context, and plain broadcasts for the app-monitor controls. The RK-suffixed status-bar and
 * monitor methods forward to their unsuffixed counterparts, so both entry points behave the same.
 * APK installs go to a new ZG3399InstallHelper created on each call.
 */
package com.zenretra.face.system.system

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.util.ArrayMap
import com.zenretra.face.basesystem.other.log.ESLogHelper
import com.zenretra.face.basesystem.system.ISystemManager
import com.zenretra.face.system.ESSystem
import com.zenretra.face.system.helper.ZG3399InstallHelper
import java.io.File

class ZG3399SystemManager: ISystemManager {

    override fun openLauncher(activity: Activity) {
        // Targets the launcher3 activity by explicit component, so the start goes to that package
        // and class without intent resolution. It is started from the caller's Activity, so no
        // new-task flag is needed here.
        val intent3 = Intent()
        intent3.component = ComponentName("com.android.launcher3","com.android.launcher3.Launcher")
        activity.startActivity(intent3)
    }

    override fun reboot(reason: String) {
        ESLogHelper.sysPrintln("SystemManager reboot: $reason")
        val intent = Intent(Intent.ACTION_REBOOT)
        // The reboot activity is started from the application context rather than an Activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK for that kind of start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ESSystem.application().startActivity(intent)
    }

    override fun shutDownRK(reason: String) {
        ESLogHelper.sysPrintln("shutDownRK $reason，empty implementation")
    }

    override fun setSelfStartingServiceRK(pkgName: String, className: String) {
        ESLogHelper.sysPrintln("empty implementation setSelfStartingServiceRK")
    }

    override fun getSelfStartingServiceRK(): ArrayMap<String, String> {
        ESLogHelper.sysPrintln("empty implementation getSelfStartingServiceRK")
        return ArrayMap()
    }

    override fun replaceBootAnimationRK(absolutePath: String) {
        ESLogHelper.sysPrintln("empty implementation replaceBootAnimationRK")
    }

    override fun disableStatusBarRK(isForbidden: Boolean, statusBar: Boolean, navigationBar: Boolean) {
        disableStatusBar(isForbidden, statusBar, navigationBar)
    }

    override fun startMonitorAppRK(
        pkgName: String,
        seconds: Int,
        isLauncher: Boolean
    ) {
        startMonitorApp(pkgName, seconds, isLauncher)
    }

    override fun cancelMonitorAppRK() {
        cancelMonitorApp()
    }

    override fun monitorAppHeartbeatRK() {
        monitorAppHeartbeat()
    }

    override fun setSystemProperties(key: String, value: String) {
        ESLogHelper.sysPrintln("empty implementation setSystemProperties")
    }

    override fun getSystemProperties(key: String): String {
        ESLogHelper.sysPrintln("empty implementation getSystemProperties")
        return ""
    }

    override fun installApk(apkPath: String) {
        val installManager = ZG3399InstallHelper()
        installManager.installApk(File(apkPath))
    }

    override fun disableStatusBar(isForbidden: Boolean, statusBar: Boolean, navigationBar: Boolean) {
        ESLogHelper.sysPrintln("empty implementation disableStatusBarRK")
    }

    override fun startMonitorApp(
        pkgName: String,
        seconds: Int,
        isLauncher: Boolean
    ) {
        // 启用守护
        val intent = Intent("com.zenretra.ES_SERVICE_ACTION_ENABLE_MONITOR")
        // Only the seconds value travels in the broadcast, under the "interval" key; pkgName and
        // isLauncher are not put into the intent.
        intent.putExtra("interval", seconds)
        ESSystem.application().sendBroadcast(intent)
    }

    override fun cancelMonitorApp() {
        // Counterpart of the enable broadcast in startMonitorApp, sent with no extras.
        ESSystem.application().sendBroadcast(Intent("com.zenretra.ES_SERVICE_ACTION_DISABLED_MONITOR"))
    }

    override fun monitorAppHeartbeat() {
        ESSystem.application().sendBroadcast(Intent("com.zenretra.ES_SERVICE_ACTION_MONITOR_HEARTBEAT"))
    }
}
