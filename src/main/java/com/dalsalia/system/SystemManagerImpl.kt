/*
 * Carries out device-level operations by running shell commands through sh, by reading and writing
 * Android settings through the context's content resolver, and by handing vendor-specific work
 * (launcher, status bar hiding, reboot, shutdown, APK install) to the injected DeviceVendor.
 * Several methods build on executeShellCommand and turn its Error into a failure value, while most
 * others catch exceptions and report false or Result.failure. toggleStatusBar depends on call
 * order: it asks the vendor first and records the stored setting only after that succeeds. The
 * only state held is the context and the vendor.
 */
package com.dalsalia.system

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.dalsalia.BuildConfig
import com.dalsalia.services.ShellCommandResult
import com.dalsalia.vendor.DeviceVendor
import com.dalsalia.vendor.createDeviceVendor

class SystemManagerImpl(
    private val context: Context,
    private val deviceVendor: DeviceVendor
) : SystemManager {

    // Convenience constructor that creates the DeviceVendor automatically
    constructor(context: Context) : this(context, createDeviceVendor(context))

    /**
     * A getter, so the resolver is fetched from the context on each access rather than stored.
     */
    private val contentResolver: ContentResolver
        get() = context.contentResolver

    override fun executeShellCommand(command: String): ShellCommandResult {
        return try {
            // Running through sh -c lets the command string use shell syntax such as pipes and
            // redirection.
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            // Standard output is read to the end before standard error is read and before waiting
            // for the exit code.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            val errorOutput = process.errorStream.bufferedReader().use { it.readText() }
            val exitCode = process.waitFor()

            // An exit code of 0 gives Success with stdout. For example, exit 1 with empty stderr
            // yields "Command failed: <command>\nCommand exited with code 1".
            if (exitCode == 0) {
                ShellCommandResult.Success(output)
            } else {
                val errorMessage = errorOutput.ifEmpty {
                    "Command exited with code $exitCode"
                }
                ShellCommandResult.Error("Command failed: $command\n$errorMessage")
            }

        } catch (e: Exception) {
            ShellCommandResult.Error("Command failed: $command - ${e.message}")
        }
    }

    /**
     * Lists third-party packages, whose lines look like "package:name", and force-stops each one
     * in turn. One package's failure is recorded and the loop continues. The outer catch adds a
     * single message if the listing itself cannot be run or read.
     */
    override fun forceStopOtherApps(): List<String> {
        val errors = mutableListOf<String>()
        try {
            val process = Runtime.getRuntime()
                .exec(arrayOf("sh", "-c", "pm list packages -3"))
            try {
                process.inputStream
                .bufferedReader()
                .useLines { lines ->
                    lines.forEach { line ->
                        val packageName = line.removePrefix("package:").trim()
                        // Skipping this package keeps the app from stopping itself partway through
                        // the loop.
                        if (packageName != "com.dalsalia") { // Don't stop our own app
                            val result = executeShellCommand("am force-stop $packageName")
                            if (result is ShellCommandResult.Error) {
                                errors.add(result.message)
                            }
                        }
                    }
                }
            } finally {
                // The listing process is destroyed even if reading its output throws.
                process.destroy()
            }
        } catch (e: Exception) {
            errors.add("Failed to force stop apps: ${e.message}")
        }
        return errors
    }

    /**
     * Returns true whenever putString does not throw; its own boolean return is not checked.
     */
    override fun setFontSize(scale: String): Boolean {
        try {
            Settings.System.putString(contentResolver, "font_scale", scale)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun getFontSize(): String? {
        return Settings.System.getString(contentResolver, "font_scale")
    }

    override fun setDisplayDensity(density: Int): ShellCommandResult {
        return executeShellCommand("wm density $density")
    }

    /**
     * Reads densityDpi from this context's resources rather than querying the wm tool.
     */
    override fun getDisplayDensity(): Int {
        return context.resources.displayMetrics.densityDpi
    }

    override fun setLaunchOnStartup(isLauncher: Boolean): Result<Unit> {
        return deviceVendor.setLaunchOnStartup(isLauncher)
    }

    override fun togglePointerLocation(): Boolean {
        return try {
            val currentValue = Settings.System.getInt(contentResolver, "pointer_location", 0)
            // A 0 or missing value becomes 1, and any other value becomes 0. For example, 1 gives
            // 0 and 5 gives 0.
            val newValue = if (currentValue == 0) 1 else 0

            Settings.System.putInt(contentResolver, "pointer_location", newValue)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun isPointerLocationEnabled(): Boolean {
        return try {
            val value = Settings.System.getInt(contentResolver, "pointer_location", 0)
            // Only exactly 1 counts as enabled.
            value == 1
        } catch (e: Exception) {
            false
        }
    }

    override fun isStatusBarHidden(): Boolean {
        return try {
            val value = Settings.System.getInt(contentResolver, "hide_status_bar", 0)
            value == 1
        } catch (e: Exception) {
            false
        }
    }

    override fun toggleStatusBar(): Result<Boolean> {
        return try {
            val currentValue = Settings.System.getInt(contentResolver, "hide_status_bar", 0)
            val newValue = if (currentValue == 0) 1 else 0

            // getOrThrow turns a vendor failure into an exception. The catch then returns it, and
            // the setting below is not written. For example, a stored 0 hides the bar, stores 1
            // and returns success(true).
            deviceVendor.setStatusBarHidden(newValue == 1).getOrThrow()
            Settings.System.putInt(contentResolver, "hide_status_bar", newValue)

            Result.success(newValue == 1)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun setStatusBarHidden(hide: Boolean): Result<Unit> {
        return deviceVendor.setStatusBarHidden(hide)
    }

    override fun setNavigationMode(mode: Int): Result<Unit> {
        // Only modes 0 and 2 map to an overlay. Any other value, such as 1, fails without running
        // a command.
        val overlayName = when (mode) {
            0 -> "com.android.internal.systemui.navbar.threebutton"
            2 -> "com.android.internal.systemui.navbar.gestural"
            else -> return Result.failure(IllegalArgumentException("Invalid navigation mode: $mode"))
        }

        // The navigation_mode setting is written only after the overlay command succeeds. A
        // command error becomes an IllegalStateException that carries its message.
        return when (val result = executeShellCommand("cmd overlay enable-exclusive --category $overlayName")) {
            is ShellCommandResult.Success -> {
                try {
                    Settings.Secure.putInt(contentResolver, "navigation_mode", mode)
                    Result.success(Unit)
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }

            is ShellCommandResult.Error -> Result.failure(IllegalStateException(result.message))
        }
    }

    override fun setLauncher(packageName: String): ShellCommandResult {
        // The package name is inserted into the command unchanged.
        return executeShellCommand("cmd package set-home-activity $packageName")
    }

    override fun launchSettings(): Result<Unit> {
        return try {
            val intent = Intent(Settings.ACTION_SETTINGS).apply {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // is not an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun reboot(): Result<Unit> {
        return deviceVendor.reboot()
    }

    override fun shutdown(): Result<Unit> {
        return deviceVendor.shutdown()
    }

    override fun installApk(path: String): Result<Unit> {
        return deviceVendor.installApk(path)
    }

    override fun getSettingValue(namespace: String, key: String): String? {
        // Any namespace other than the three listed returns null without a lookup.
        return when (namespace) {
            "global" -> Settings.Global.getString(contentResolver, key)
            "secure" -> Settings.Secure.getString(contentResolver, key)
            "system" -> Settings.System.getString(contentResolver, key)
            else -> null
        }
    }

    override fun putSettingValue(namespace: String, key: String, value: String): Boolean {
        // An unknown namespace returns false without writing anything, as does a write the app
        // lacks the permission for.
        return try {
            when (namespace) {
                "global" -> Settings.Global.putString(contentResolver, key, value)
                "secure" -> Settings.Secure.putString(contentResolver, key, value)
                "system" -> Settings.System.putString(contentResolver, key, value)
                else -> false
            }
        } catch (e: SecurityException) {
            // Only SecurityException is caught here; any other exception from the write reaches
            // the caller.
            false
        }
    }

    override fun isSystemBuild(): Boolean {
        // Fixed when the app is built, not checked on the device at runtime.
        return BuildConfig.IS_SYSTEM_BUILD
    }
}
