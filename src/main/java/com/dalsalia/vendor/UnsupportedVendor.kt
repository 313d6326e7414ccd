/*
 * Fails every operation with an UnsupportedOperationException naming the operation and the
 * manufacturer it was built with, while keeping the interface's default capability flags of true.
 */
package com.dalsalia.vendor

class UnsupportedVendor(override val manufacturer: String) : DeviceVendor {
    /**
     * Generic so one helper serves both the Unit and Int results.
     */
    private fun <T> unsupported(op: String): Result<T> =
        Result.failure(UnsupportedOperationException("'$op' not supported on manufacturer '$manufacturer'"))

    override fun installApk(path: String): Result<Unit> = unsupported("installApk")
    override fun setStatusBarHidden(hide: Boolean): Result<Unit> = unsupported("setStatusBarHidden")
    override fun setLaunchOnStartup(isLauncher: Boolean): Result<Unit> = unsupported("setLaunchOnStartup")
    override fun rotateScreen(clockwise: Boolean): Result<Int> = unsupported("rotateScreen")
    override fun reboot(): Result<Unit> = unsupported("reboot")
    override fun shutdown(): Result<Unit> = unsupported("shutdown")
}
