/*
 * Declares the device-control operations each vendor implements, reporting success or failure as a
 * Result value instead of throwing.
 */
package com.dalsalia.vendor

interface DeviceVendor {
    val manufacturer: String
    fun installApk(path: String): Result<Unit>
    fun setStatusBarHidden(hide: Boolean): Result<Unit>
    fun setLaunchOnStartup(isLauncher: Boolean): Result<Unit>
    /** @return the resulting screen rotation in degrees */
    fun rotateScreen(clockwise: Boolean): Result<Int>
    fun reboot(): Result<Unit>
    fun shutdown(): Result<Unit>

    /**
     * Both capability flags default to true; implementations override them to opt out.
     */
    val supportsCamera: Boolean
        get() = true

    val supportsLiveStream: Boolean
        get() = true
}
