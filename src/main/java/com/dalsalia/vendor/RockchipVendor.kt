/*
 * Maps each operation onto the ESSystem system manager or static ESFaceUtils calls, with
 * runCatching turning any thrown exception into a failure; rotation is the one operation that
 * always fails.
 */
package com.dalsalia.vendor

import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.utils.ESFaceUtils

class RockchipVendor : DeviceVendor {
    override val manufacturer: String = "rockchip"

    override fun installApk(path: String): Result<Unit> = runCatching {
        ESSystem.instance().systemManager.installApk(path)
    }

    override fun setStatusBarHidden(hide: Boolean): Result<Unit> = runCatching {
        ESSystem.instance().systemManager.disableStatusBarRK(hide, hide, hide)
    }

    override fun setLaunchOnStartup(isLauncher: Boolean): Result<Unit> = runCatching {
        // Passes the com.dalsalia package and 20, the same values the hzmct vendor uses for
        // keep-alive, with isLauncher passed through.
        ESSystem.instance().systemManager.startMonitorAppRK("com.dalsalia", 20, isLauncher)
    }

    override fun rotateScreen(clockwise: Boolean): Result<Int> =
        Result.failure(UnsupportedOperationException("'rotateScreen' not supported on manufacturer '$manufacturer'"))

    override fun reboot(): Result<Unit> = runCatching {
        ESFaceUtils.reboot("reboot")
    }

    override fun shutdown(): Result<Unit> = runCatching {
        ESFaceUtils.shutdown("shutdown")
    }
}
