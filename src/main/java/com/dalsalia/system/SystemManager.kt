package com.dalsalia.system

import com.dalsalia.services.ShellCommandResult

/**
 * Device-level operations for the app. Failures come back through the return value rather than
 * being thrown: a Result, a ShellCommandResult, a Boolean or null, depending on the method.
 * Several calls change global device settings or run shell commands, so they work only with the
 * permissions those settings and commands require; isSystemBuild returns the build-time flag for
 * this. Navigation mode accepts only 0 (buttons) and 2 (gestures). Settings namespaces are
 * "global", "secure" and "system". Any other namespace reads as null and writes as false. The
 * status bar's hidden state is also kept in a system setting: toggleStatusBar keeps it in step,
 * but setStatusBarHidden does not write it.
 */
interface SystemManager {
    /**
     * Executes a shell command and returns the result
     * @param command The shell command to execute
     * @return ShellCommandResult containing either success output or error details
     */
    fun executeShellCommand(command: String): ShellCommandResult

    /**
     * Force stops all third-party apps except the current app package com.dalsalia
     * @return List of error messages for apps that failed to stop
     */
    fun forceStopOtherApps(): List<String>

    /**
     * Sets the system font size using settings
     * @param scale Font scale value (default 1.3 for 130%)
     * @return true if successful, false otherwise
     */
    fun setFontSize(scale: String = "1.3"): Boolean

    /**
     * Gets the current system font size
     * @return Current font scale value as string, null if not set
     */
    fun getFontSize(): String?

    /**
     * Sets the system display density
     * @param density Display density value in DPI (default 240 DPI)
     * @return ShellCommandResult indicating success or failure
     */
    fun setDisplayDensity(density: Int = 240): ShellCommandResult

    /**
     * Gets the current system display density
     * @return Current display density value in DPI
     */
    fun getDisplayDensity(): Int

    /**
     * Sets whether the app should be set as the default launcher
     * @param isLauncher Whether the app should be set as the default launcher
     * @return Result indicating success or failure
     */
    fun setLaunchOnStartup(isLauncher: Boolean = true): Result<Unit>

    /**
     * Toggles the pointer location visibility using settings
     * @return true if operation was successful
     */
    fun togglePointerLocation(): Boolean

    /**
     * Gets the current pointer location visibility setting
     * @return true if pointer location is visible, false otherwise
     */
    fun isPointerLocationEnabled(): Boolean

    /**
     * Checks if the status bar is currently hidden
     * @return true if status bar is hidden, false if visible
     */
    fun isStatusBarHidden(): Boolean

    /**
     * Sets whether the status bar should be visible or hidden
     * @param hide true to hide the status bar, false to show it
     * @return Result indicating success or failure
     */
    fun setStatusBarHidden(hide: Boolean): Result<Unit>

    /**
     * Toggles the status bar visibility (show/hide)
     * @return Result containing true if status bar is now hidden, false if shown
     */
    fun toggleStatusBar(): Result<Boolean>

    /**
     * Sets the navigation mode between gesture and button-based navigation using overlays and settings
     * @param mode 0 for button navigation, 2 for gesture navigation
     * @return Result indicating success or failure
     */
    fun setNavigationMode(mode: Int): Result<Unit>

    /**
     * Sets the default launcher using shell commands
     * @param packageName Package name of the launcher to set as default
     * @return ShellCommandResult indicating success or failure
     */
    fun setLauncher(packageName: String = "com.android.launcher3"): ShellCommandResult

    /**
     * Launches the system settings app
     * @return Result indicating success or failure
     */
    fun launchSettings(): Result<Unit>

    /**
     * Reboots the device
     * @return Result indicating success or failure
     */
    fun reboot(): Result<Unit>

    /**
     * Shuts down the device
     * @return Result indicating success or failure
     */
    fun shutdown(): Result<Unit>

    /**
     * Installs an APK file
     * @param path Path to the APK file
     * @return Result indicating success or failure
     */
    fun installApk(path: String): Result<Unit>

    /**
     * Gets a setting value from the specified namespace
     * @param namespace The settings namespace: "global", "secure", or "system"
     * @param key The setting key to retrieve
     * @return The setting value as a string, or null if not found or the namespace is unknown
     */
    fun getSettingValue(namespace: String, key: String): String?

    /**
     * Sets a setting value in the specified namespace
     * @param namespace The settings namespace: "global", "secure", or "system"
     * @param key The setting key to set
     * @param value The value to set
     * @return true if the operation was successful, false otherwise
     */
    fun putSettingValue(namespace: String, key: String, value: String): Boolean

    /**
     * Checks if the current build is a system build
     * @return true if this is a system build, false otherwise
     */
    fun isSystemBuild(): Boolean
}
