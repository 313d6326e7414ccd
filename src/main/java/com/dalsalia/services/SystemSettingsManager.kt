package com.dalsalia.services

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.zenretra.face.system.ESSystem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper for device and OS settings: shell commands, system settings and vendor SDK calls.
 */
class SystemSettingsManager(private val context: Context) {

    private val contentResolver: android.content.ContentResolver
        get() = context.contentResolver

    // ===================== SHELL COMMAND EXECUTION =====================

    /**
     * Execute a shell command and return its output/error
     */
    fun executeShellCommand(command: String): ShellCommandResult {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            // The command runs through sh -c, so the shell parses the string: pipes and redirects
            // work, and quoting is up to the caller. Stdout is read to the end before stderr, and
            // then the exit code is awaited.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            val error = process.errorStream.bufferedReader().use { it.readText() }
            val exitCode = process.waitFor()
            if (exitCode == 0) {
                ShellCommandResult.Success(output)
            } else {
                // If stderr is empty, the message falls back to the exit code, so an Error never
                // has an empty reason.
                ShellCommandResult.Error("Command failed: $command\n${error.ifEmpty { "Command exited with code $exitCode" }}")
            }
        } catch (e: Exception) {
            ShellCommandResult.Error("Command failed: $command - ${e.message}")
        }
    }

    /**
     * Force stop all third-party apps except our own
     */
    fun forceStopOtherApps(): List<String> {
        val errors = mutableListOf<String>()
        try {
            // Lists third-party packages only, one "package:<name>" line each.
            val packagesProcess = Runtime.getRuntime().exec(arrayOf("sh", "-c", "pm list packages -3"))
            packagesProcess.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val pkg = line.removePrefix("package:").trim()
                    // Skips our own package so the app does not stop itself.
                    if (pkg != "com.dalsalia") {
                        val result = executeShellCommand("am force-stop $pkg")
                        // Failures are collected and the loop continues, so one bad package does
                        // not block the rest. An empty list means every stop succeeded.
                        if (result is ShellCommandResult.Error) {
                            errors.add(result.message)
                        }
                    }
                }
            }
            packagesProcess.errorStream.close()
            packagesProcess.waitFor()
        } catch (e: Exception) {
            errors.add("Failed to force stop apps: ${e.message}")
        }
        return errors
    }

    // ===================== DISPLAY / FONT SETTINGS =====================

    /**
     * Set font scale. Returns true on success.
     */
    fun setFontSize(scale: String = "1.3"): Boolean {
        return try {
            // Writing system settings needs WRITE_SETTINGS. A thrown exception is reported as
            // false.
            Settings.System.putString(contentResolver, "font_scale", scale)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get current font scale value
     */
    fun getFontSize(): String? {
        return Settings.System.getString(contentResolver, "font_scale")
    }

    /**
     * Set display density using wm density command
     */
    fun setDisplayDensity(density: Int = 240): ShellCommandResult {
        return executeShellCommand("wm density $density")
    }

    /**
     * Get current display density
     */
    fun getDisplayDensity(): Int {
        return try {
            val result = executeShellCommand("wm density")
            if (result is ShellCommandResult.Success) {
                "(\\d+)".toRegex().findAll(result.output, 0).lastOrNull()?.groupValues?.get(1)
                    ?.toIntOrNull() ?: 0
            } else 0
        } catch (_: Exception) { 0 }
    }

    // ===================== LAUNCH ON STARTUP =====================

    /**
     * Set app launch on startup. Returns Result<Unit>.
     */
    fun setLaunchOnStartup(isLauncher: Boolean = true): Result<Unit> {
        return try {
            ESSystem.instance().systemManager.startMonitorAppRK("com.dalsalia", 20, isLauncher)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ===================== POINTER LOCATION =====================

    /**
     * Toggle pointer location overlay.
     */
    fun togglePointerLocation(): Boolean {
        return try {
            val current = Settings.System.getInt(contentResolver, "pointer_location", 0)
            // Any non-zero value counts as on and is switched to 0.
            val newValue = if (current == 0) 1 else 0
            Settings.System.putInt(contentResolver, "pointer_location", newValue)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check if pointer location is currently enabled
     */
    fun isPointerLocationEnabled(): Boolean {
        return try {
            Settings.System.getInt(contentResolver, "pointer_location", 0) == 1
        } catch (_: Exception) { false }
    }

    // ===================== STATUS BAR =====================

    /**
     * Toggle status bar visibility. Returns new state as Result<Boolean>.
     */
    fun toggleStatusBar(): Result<Boolean> {
        return try {
            // The current state comes from the hide_status_bar setting, not from the SDK. This
            // method and setStatusBarHidden write that flag.
            val currentlyHidden = Settings.System.getInt(contentResolver, "hide_status_bar", 0) != 0
            val newHidden = !currentlyHidden
            ESSystem.instance().systemManager
                .disableStatusBarRK(newHidden, newHidden, newHidden)
            // The flag is written only after the SDK call returns, so an SDK exception leaves the
            // stored state unchanged.
            Settings.System.putInt(contentResolver, "hide_status_bar", if (newHidden) 1 else 0)
            Result.success(newHidden)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Check if status bar is currently hidden
     */
    fun isStatusBarHidden(): Boolean {
        return try {
            Settings.System.getInt(contentResolver, "hide_status_bar", 0) == 1
        } catch (_: Exception) { false }
    }

    /**
     * Explicitly set status bar visibility. Returns Result<Unit>.
     */
    fun setStatusBarHidden(hide: Boolean): Result<Unit> {
        return try {
            // hide_status_bar is written after the SDK call so isStatusBarHidden and
            // toggleStatusBar see the applied state.
            ESSystem.instance().systemManager
                .disableStatusBarRK(hide, hide, hide)
            Settings.System.putInt(contentResolver, "hide_status_bar", if (hide) 1 else 0)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ===================== LAUNCHER =====================

    /**
     * Set default launcher using cmd package
     */
    fun setLauncher(packageName: String = "com.android.launcher3"): ShellCommandResult {
        // Single-quote the argument so it cannot inject further shell commands
        return executeShellCommand("cmd package set-home-activity '${packageName.replace("'", "'\\''")}'")
    }

    // ===================== SETTINGS =====================

    /**
     * Launch Android Settings app
     */
    fun launchSettings(): Result<Unit> {
        return try {
            val intent = Intent(Settings.ACTION_SETTINGS).apply {
                // NEW_TASK is required because the context may not be an Activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ===================== DOOR CONTROL=====================
    /**
     * Open the door via GPIO on the IO dispatcher. Returns Result<Unit>.
     */
    suspend fun openDoor(): Result<Unit> {
        return try {
            // The GPIO call blocks, so it runs off the caller's thread. Exceptions thrown inside
            // still reach the catch below.
            withContext(Dispatchers.IO) {
                com.zenretra.facesdk.helper.GpioHelper.getInstance().openDoor()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Close the door via GPIO on the IO dispatcher. Returns Result<Unit>.
     */
    suspend fun closeDoor(): Result<Unit> {
        return try {
            withContext(Dispatchers.IO) {
                com.zenretra.facesdk.helper.GpioHelper.getInstance().closeDoor()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    // ===================== REBOOT =====================

    /**
     * Reboot the device using ESFaceUtils
     */
    fun reboot(): Result<Unit> {
        return try {
            com.zenretra.facesdk.utils.ESFaceUtils.reboot("reboot")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ===================== INSTALL PACKAGE =====================

    fun installApk(path: String): Result<Unit> {
        return try {
            ESSystem.instance().systemManager.installApk(path)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ===================== GENERIC SETTINGS HELPERS =====================

    fun getSettingValue(namespace: String, key: String): String? {
        // An unknown namespace returns null, the same as a missing key.
        return when (namespace) {
            "global" -> Settings.Global.getString(contentResolver, key)
            "secure" -> Settings.Secure.getString(contentResolver, key)
            "system" -> Settings.System.getString(contentResolver, key)
            else -> null
        }
    }

    /**
     * Returns false for an unknown namespace or an unsaved write. Permission exceptions from
     * Secure or Global are not caught here.
     */
    fun putSettingValue(namespace: String, key: String, value: String): Boolean {
        return when (namespace) {
            "global" -> Settings.Global.putString(contentResolver, key, value)
            "secure" -> Settings.Secure.putString(contentResolver, key, value)
            "system" -> Settings.System.putString(contentResolver, key, value)
            else -> false
        }
    }
}
