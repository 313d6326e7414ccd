/*
 * Launches the system package installer through a content URI for APK installs, and blocks on
 * coroutine saves for the two settings; every outcome is returned as a Result, with exceptions
 * captured rather than thrown.
 */
package com.dalsalia.vendor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.dalsalia.utils.LocalStorage

import java.io.File

import kotlinx.coroutines.runBlocking

private const val TAG = "GenericVendor"

/**
 * Fallback vendor for devices that have no manufacturer-specific SDK.
 * [installApk] works via FileProvider. Settings-related operations (status bar,
 * launch-on-startup) are only persisted in [LocalStorage] and have no system effect.
 * Operations that cannot be implemented generically return [UnsupportedOperationException].
 */
class GenericVendor(private val context: Context) : DeviceVendor {
    override val manufacturer: String = Build.MANUFACTURER
    /**
     * Built from the application context, whatever kind of context was passed in.
     */
    private val localStorage = LocalStorage(context.applicationContext)

    /**
     * Any exception, such as a path outside the FileProvider's configured roots, becomes the
     * returned failure; success only means the installer screen was started, not that the install
     * finished.
     */
    override fun installApk(path: String): Result<Unit> = runCatching {
        val file = File(path)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Gives the installer temporary read access to the content URI; without it the
            // installer cannot open the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed because the context may not be an Activity, and starting an activity from a
            // non-activity context requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    override fun setStatusBarHidden(hide: Boolean): Result<Unit> = runCatching {
        // Blocks the calling thread until the suspend save finishes, so the Result reflects
        // whether the save completed or threw.
        runBlocking { localStorage.saveStatusBarHidden(hide) }
        Log.d(TAG, "setStatusBarHidden($hide) persisted")
    }

    override fun setLaunchOnStartup(isLauncher: Boolean): Result<Unit> = runCatching {
        runBlocking { localStorage.saveLaunchOnStartup(isLauncher) }
        Log.d(TAG, "setLaunchOnStartup($isLauncher) persisted")
    }

    override fun rotateScreen(clockwise: Boolean): Result<Int> =
        Result.failure(UnsupportedOperationException("'rotateScreen' not supported on generic device '$manufacturer'"))

    override fun reboot(): Result<Unit> =
        Result.failure(UnsupportedOperationException("'reboot' not supported on generic device '$manufacturer'"))

    override fun shutdown(): Result<Unit> =
        Result.failure(UnsupportedOperationException("'shutdown' not supported on generic device '$manufacturer'"))
}
