/*
 * Implements the system-manager interface with empty bodies for launcher, reboot, app monitoring,
 * status bar and APK install, so each of these calls returns without doing anything.
 */
package com.zenretra.face.system.system

import android.app.Activity

import com.zenretra.face.basesystem.system.ISystemManager

class RemoteSystemManager : ISystemManager {
    override fun openLauncher(activity: Activity) {
    }

    override fun reboot(reason: String) {
    }

    override fun startMonitorApp(pkgName: String, seconds: Int, isLauncher: Boolean) {
    }

    override fun cancelMonitorApp() {
    }

    override fun disableStatusBar(isForbidden: Boolean, statusBar: Boolean, navigationBar: Boolean) {
    }

    override fun installApk(apkPath: String) {
    }
}
