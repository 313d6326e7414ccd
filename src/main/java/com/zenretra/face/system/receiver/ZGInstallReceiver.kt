/*
 * Reacts to package broadcasts, but only on ZG3399 devices. It logs the action and the installer
 * status, and when the replaced package is this app, it starts the app's own launch activity
 * again.
 */
package com.zenretra.face.system.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import com.zenretra.face.system.utils.RKUtils

class ZGInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        if (!RKUtils.isZG3399()) {
            return
        }
        System.out.println("安装新版本 action :${intent.action}")
        // STATUS_FAILURE is the default when the extra is absent. The status is only logged.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        System.out.println("安装新版本 : $status   ${status == PackageInstaller.STATUS_SUCCESS}")
        when (intent.action) {
            Intent.ACTION_PACKAGE_REPLACED -> {
                // Drops the eight-character "package:" scheme prefix from the data string.
                val pkgName = intent.dataString?.substring(8) ?: ""
                if (pkgName == context.packageName) {
                    context.startActivity(context.packageManager.getLaunchIntentForPackage(context.packageName))
                }
            }
        }
    }
}
