/*
 * Backs a system settings screen with Compose-observable state. It reads device status
 * (brightness, volume, Wi-Fi, mobile data, display density) and performs toggles through
 * SystemManagerImpl, AudioManager, Settings, the hardware manager and the vendor object. Each
 * outcome is reported as a toast or through the shellErrorMessage and showShellErrorDialog pair.
 * After a successful toggle, stateVersion is bumped so the UI calls the plain reader methods
 * again. Slow work runs on coroutineScope with IO dispatch. The update flow fetches latest-version
 * JSON, downloads the APK to a temp file with progress, installs it and resets the download state;
 * cancelDownload aborts both the HTTP call and the job.
 */
package com.dalsalia.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalsalia.BaseUrlProvider
import com.dalsalia.R
import com.dalsalia.hardware.HardwareManagerImpl
import com.dalsalia.services.ShellCommandResult
import com.dalsalia.system.SystemManagerImpl
import com.dalsalia.utils.LocalStorage
import com.dalsalia.vendor.DeviceVendor

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * findActivity unwraps the context so settings screens open inside an existing Activity when there
 * is one. Every launched job runs on coroutineScope, so cancelling that scope also stops density
 * refreshes, downloads, door work and rotation.
 */
class SystemSettingsController(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val baseUrlProvider: BaseUrlProvider,
    private val deviceVendor: DeviceVendor
) {
    /**
     * Built from the application context and read synchronously once, when isLaunchOnStartup is
     * initialised, so construction blocks on that read.
     */
    private val localStorage = LocalStorage(context.applicationContext)
    internal val systemSettingsManager = SystemManagerImpl(context)
    private val hardwareManager = HardwareManagerImpl()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Nullable casts leave these null when the service is absent; isWifiOn and isMobileDataOn then
     * report false, and getWifiSsid and getMobileDataCarrierName report null.
     */
    private val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val telephonyManager = context.applicationContext
        .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /**
     * isVolumeMaxed and toggleVolume share this list, so the check and the change cover the same
     * eight streams.
     */
    private val volumeStreams = listOf(
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_RING,
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_ALARM,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_DTMF,
        AudioManager.STREAM_ACCESSIBILITY
    )

    /**
     * Set by forceStopOtherApps, setDisplaySize and rotateScreen, but only setDisplaySize refuses
     * to start while it is true.
     */
    var isProcessing by mutableStateOf(false)
        private set

    // Change counter, bumped by invalidateStates() after successful mutations.
    var stateVersion by mutableIntStateOf(0)
        private set

    //  Dialog / error state 
    var shellErrorMessage by mutableStateOf<String?>(null)
        private set
    var showShellErrorDialog by mutableStateOf(false)
        private set
    var showRebootDialog by mutableStateOf(false)
        private set
    var showShutdownDialog by mutableStateOf(false)
        private set

    //  APK installation state 
    var isInstallingApk by mutableStateOf(false)
        private set
    /**
     * Percentage from 0 to 100 while the APK downloads; null when no download is running or once
     * the install phase begins.
     */
    var downloadProgress: Int? by mutableStateOf(null)
        internal set
    var isInstalling by mutableStateOf(false)
        private set

    /**
     * Kept so cancelDownload can cancel the in-flight OkHttp request itself, which is blocked in
     * execute or read and is not interrupted by cancelling the coroutine alone.
     */
    internal var downloadCall: Call? = null
    private var downloadJob: Job? = null

    //  Stored launch-on-startup preference 
    var isLaunchOnStartup by mutableStateOf(localStorage.getLaunchOnStartupBlocking())
        private set

    //  Display density 
    var displayDensity by mutableStateOf(0)
        private set

    /**
     * displayDensity starts at 0 and is filled in asynchronously, so it stays 0 until a positive
     * density has been read.
     */
    init {
        refreshDisplayDensity()
    }

    /**
     * Lowercasing first means "HZMCT" or "Hzmct" also match; setDisplaySize uses this to choose
     * 186 instead of 240 as the large density.
     */
    val isHzmct: Boolean get() = deviceVendor.manufacturer.lowercase() == "hzmct"

    val isSystemBuild: Boolean get() = systemSettingsManager.isSystemBuild()

    /**
     * The reader methods below are plain calls, not snapshot state; bumping this counter gives
     * composables that read it a reason to recompose and call them again.
     */
    fun invalidateStates() { stateVersion++ }

    fun isPointerLocationEnabled(): Boolean {
        return systemSettingsManager.isPointerLocationEnabled()
    }

    fun isStatusBarHidden(): Boolean {
        return systemSettingsManager.isStatusBarHidden()
    }

    fun isThreeButtonNav(): Boolean {
        // Any value other than "2", including null, counts as three-button navigation.
        return systemSettingsManager.getSettingValue("secure", "navigation_mode") != "2"
    }

    fun getFontScale(): String? {
        return systemSettingsManager.getFontSize()
    }

    fun getBrightness(): Int {
        // A failed read yields 0, which toggleBrightness treats as "not 200" and therefore answers
        // by setting 200.
        return try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) { 0 }
    }

    fun isVolumeMaxed(): Boolean {
        // True only if every stream is at its maximum; a stream whose query throws counts as
        // maxed, so it cannot alone stop a mute. Example: ring at 5 of 7 makes this false, so
        // toggleVolume raises all streams to max.
        return volumeStreams.all { stream ->
            try {
                audioManager.getStreamVolume(stream) >= audioManager.getStreamMaxVolume(stream)
            } catch (_: Exception) { true }
        }
    }

    fun isWifiOn(): Boolean {
        return try {
            wifiManager?.isWifiEnabled == true
        } catch (_: Exception) { false }
    }

    /**
     * From O onward TelephonyManager.isDataEnabled is asked directly; on older releases, or if
     * that call throws, the answer falls back to the stored global setting.
     */
    fun isMobileDataOn(): Boolean {
        val manager = telephonyManager ?: return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.isDataEnabled
            } else {
                readMobileDataSetting()
            }
        } catch (_: Exception) {
            readMobileDataSetting()
        }
    }

    fun getMobileDataCarrierName(): String? {
        return try {
            val subId = SubscriptionManager.getDefaultDataSubscriptionId()
            // With no default data subscription there is no carrier to name, so this returns null
            // before touching TelephonyManager.
            if (subId <= SubscriptionManager.INVALID_SUBSCRIPTION_ID) return null
            val subTelephony = telephonyManager?.createForSubscriptionId(subId)
            // The SIM operator name is preferred, then the network operator name; blank names
            // count as missing, so two blanks give null.
            subTelephony?.simOperatorName?.trim()?.takeIf { it.isNotEmpty() }
                ?: subTelephony?.networkOperatorName?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    private fun readMobileDataSetting(): Boolean {
        // The per-subscription key is tried first, e.g. subId 3 reads "mobile_data3".
        // Settings.Global.getInt without a default throws when the key is absent, giving null and
        // falling through to the plain "mobile_data" key with default 0. Only the value 1 counts
        // as on.
        val dataSubId = runCatching { SubscriptionManager.getDefaultDataSubscriptionId() }
            .getOrDefault(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        if (dataSubId > SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            runCatching {
                Settings.Global.getInt(context.contentResolver, "mobile_data$dataSubId")
            }.getOrNull()?.let { return it == 1 }
        }
        return runCatching {
            Settings.Global.getInt(context.contentResolver, "mobile_data", 0)
        }.getOrDefault(0) == 1
    }

    fun getWifiSsid(): String? {
        return try {
            // The SSID is stripped of its surrounding quotes; blank values and the "<unknown
            // ssid>" placeholder both become null.
            wifiManager?.connectionInfo?.ssid
                ?.removeSurrounding("\"")
                ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
        } catch (_: Exception) { null }
    }

    /**
     * Reads the density off the main thread. A non-positive result leaves the current value in
     * place, so a failed read keeps the last known density.
     */
    fun refreshDisplayDensity() {
        coroutineScope.launch {
            val density = withContext(Dispatchers.IO) { systemSettingsManager.getDisplayDensity() }
            if (density > 0) displayDensity = density
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns true after a success toast. On Error it stores the message and opens the dialog, so
     * callers only branch on the Boolean.
     */
    private fun handleShellResult(result: ShellCommandResult, successMessage: String): Boolean {
        return when (result) {
            is ShellCommandResult.Success -> { showToast(successMessage); true }
            is ShellCommandResult.Error -> {
                shellErrorMessage = result.message
                showShellErrorDialog = true
                false
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, so isProcessing is set and cleared within this
     * one call. Multiple errors are joined one per line into the dialog text.
     */
    fun forceStopOtherApps() {
        isProcessing = true
        val errors = systemSettingsManager.forceStopOtherApps()
        if (errors.isEmpty()) {
            showToast("Other apps force stopped")
        } else {
            shellErrorMessage = errors.joinToString("\n")
            showShellErrorDialog = true
        }
        isProcessing = false
    }

    fun setFontSize() {
        // Toggles between two scales: a current value starting with "1.3" becomes "1.0", and
        // anything else, including null, becomes "1.3". A false result from setFontSize shows
        // nothing.
        val size = if (systemSettingsManager.getFontSize()?.startsWith("1.3") == true) "1.0" else "1.3"
        if (systemSettingsManager.setFontSize(size)) {
            invalidateStates()
            showToast("Font size set to $size")
        }
    }

    fun setDisplaySize() {
        // The isProcessing gate stops a second tap from starting an overlapping read-then-write;
        // the flag clears only at the end of the launched block.
        if (isProcessing) return
        isProcessing = true
        coroutineScope.launch {
            val largeDensity = if (isHzmct) 186 else 240
            val currentDensity = withContext(Dispatchers.IO) { systemSettingsManager.getDisplayDensity() }
            // Example on a non-hzmct device: current 240 gives 160 with the reset message; current
            // 160, or any other value such as 320, gives 240.
            val newDensity = if (currentDensity == largeDensity) 160 else largeDensity
            val message = if (currentDensity == largeDensity) "Display density reset to 160"
                          else "Display density set to $largeDensity"
            val result = withContext(Dispatchers.IO) { systemSettingsManager.setDisplayDensity(newDensity) }
            if (handleShellResult(result, message)) {
                displayDensity = newDensity
            } else {
                // After a failure the actual density is read back rather than guessed, so
                // displayDensity reflects what the device reports.
                refreshDisplayDensity()
            }
            isProcessing = false
        }
    }

    fun toggleBrightness() {
        // Exactly 200 becomes 255; any other level, including 255 or 0, becomes 200.
        val newValue = if (getBrightness() == 200) 255 else 200
        try {
            // Disable auto-brightness so our manual value sticks.
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, newValue)
            invalidateStates()
            showToast("Brightness set to $newValue")
        } catch (e: Exception) {
            shellErrorMessage = "Failed to set brightness: ${e.message}"
            showShellErrorDialog = true
        }
    }

    /**
     * Mutes all streams in [volumeStreams] if they are all at max, otherwise sets them all to max.
     */
    fun toggleVolume() {
        // Taken once before the loop, so every stream moves in the same direction. Flag 0 asks for
        // no system volume UI. If one setStreamVolume throws, streams already changed keep their
        // new level.
        val maxedOut = isVolumeMaxed()
        try {
            volumeStreams.forEach { stream ->
                val targetVolume = if (maxedOut) 0 else audioManager.getStreamMaxVolume(stream)
                audioManager.setStreamVolume(stream, targetVolume, 0)
            }
            invalidateStates()
            showToast(if (maxedOut) "Volume muted" else "All volumes set to max")
        } catch (e: Exception) {
            shellErrorMessage = "Failed to set volume: ${e.message}"
            showShellErrorDialog = true
        }
    }

    fun playTestAudio() {
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared. The player is
            // not kept by this class; the completion listener releases it once playback ends.
            val mediaPlayer = MediaPlayer.create(context, R.raw.test)
            if (mediaPlayer == null) {
                shellErrorMessage = "Failed to play audio"
                showShellErrorDialog = true
                return
            }
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.start()
            showToast("Playing audio")
        } catch (e: Exception) {
            shellErrorMessage = "Failed to play audio: ${e.message}"
            showShellErrorDialog = true
        }
    }

    fun toggleLaunchOnStartup() {
        // The visible flag and the stored preference change only after setLaunchOnStartup
        // succeeds; the save runs on coroutineScope and is not awaited before the toast.
        val newValue = !isLaunchOnStartup
        val result = systemSettingsManager.setLaunchOnStartup(newValue)
        val exception = result.exceptionOrNull()
        if (exception == null) {
            isLaunchOnStartup = newValue
            coroutineScope.launch { localStorage.saveLaunchOnStartup(newValue) }
            showToast("Launch on startup ${if (newValue) "enabled" else "disabled"}")
        } else {
            shellErrorMessage = "Failed to set launch on startup: ${exception.message}"
            showShellErrorDialog = true
        }
    }

    fun togglePointerLocation() {
        val success = systemSettingsManager.togglePointerLocation()
        if (success) {
            invalidateStates()
            // The toast wording comes from re-reading the enabled state after the toggle, not from
            // assuming the previous state flipped.
            showToast("Pointer location ${if (systemSettingsManager.isPointerLocationEnabled()) "enabled" else "disabled"}")
        } else {
            shellErrorMessage = "Failed to toggle pointer location"
            showShellErrorDialog = true
        }
    }

    fun toggleStatusBar() {
        // The Result carries the new hidden state, which chooses the toast wording.
        systemSettingsManager.toggleStatusBar()
            .onSuccess { hidden ->
                invalidateStates()
                showToast("Status bar ${if (hidden) "hidden" else "shown"}")
            }
            .onFailure { e ->
                shellErrorMessage = "Failed to toggle status bar: ${e.message}"
                showShellErrorDialog = true
            }
    }

    fun toggleThreeButtonNavigation() {
        // Maps three-button to 2 and gesture to 0, matching isThreeButtonNav, which treats "2" as
        // the only gesture value.
        val newMode = if (isThreeButtonNav()) 2 else 0
        systemSettingsManager.setNavigationMode(newMode)
            .onSuccess {
                invalidateStates()
                showToast(if (newMode == 0) "Three-button navigation enabled"
                          else "Gesture navigation enabled")
            }
            .onFailure { e ->
                shellErrorMessage = "Failed to set navigation mode: ${e.message}"
                showShellErrorDialog = true
            }
    }

    fun setLauncher() {
        val result = systemSettingsManager.setLauncher()
        // The toast always names com.android.launcher3, whatever setLauncher actually targeted.
        handleShellResult(result, "Launcher set to com.android.launcher3")
    }

    fun launchSettings() {
        systemSettingsManager.launchSettings().onFailure { e ->
            shellErrorMessage = "Failed to launch Settings: ${e.message}"
            showShellErrorDialog = true
        }
    }

    fun launchWifiSettings() {
        try {
            startSettingsActivity(Settings.ACTION_WIFI_SETTINGS)
        } catch (e: Exception) {
            shellErrorMessage = "Failed to launch WiFi settings: ${e.message}"
            showShellErrorDialog = true
        }
    }

    fun launchMobileNetworkSettings() {
        var lastException: Exception? = null
        // Actions are tried from most to least specific. The return inside the inline forEach
        // exits the whole function on the first action that starts, so the dialog appears only if
        // all three throw, and it shows the last exception's message.
        listOf(Settings.ACTION_DATA_ROAMING_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS)
            .forEach { action ->
                try { startSettingsActivity(action); return }
                catch (e: Exception) { lastException = e }
            }
        shellErrorMessage = "Failed to launch mobile network settings: ${lastException?.message}"
        showShellErrorDialog = true
    }

    private fun startSettingsActivity(action: String) {
        val intent = Intent(action)
        val activity = findActivity(context)
        // With an Activity the screen joins its task; a non-Activity context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (activity != null) activity.startActivity(intent)
        else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Follows the baseContext chain through wrappers. An application context ends at a non-wrapper
     * base without meeting an Activity, so the result is null.
     */
    private fun findActivity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    // Downloads the APK to a temporary file, reporting progress and handing out the call for cancellation.
    internal suspend fun downloadApkFile(
        url: String,
        onProgress: suspend (Int) -> Unit,
        callRef: suspend (Call) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        // A fresh client with default timeouts. The call is handed out before execute so a cancel
        // can reach the request while it blocks.
        val call = OkHttpClient().newCall(Request.Builder().url(url).build())
        callRef(call)
        call.execute().use { response ->
            val body = response.body
            // A non-2xx status or a missing body yields null before any temp file is created.
            if (!response.isSuccessful || body == null) return@withContext null
            // contentLength is -1 when the size is unknown, and then no progress is reported.
            // Example: with 4,000,000 total, after 1,000,000 bytes it reports 25.
            val totalBytes = body.contentLength()
            val apkFile = File.createTempFile("update", ".apk")
            try {
                body.byteStream().use { input ->
                    apkFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var downloadedBytes = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            downloadedBytes += read
                            if (totalBytes > 0) onProgress((downloadedBytes * 100 / totalBytes).toInt())
                        }
                    }
                }
            } catch (e: Throwable) {
                apkFile.delete()
                throw e
            }
            apkFile
        }
    }

    /**
     * Re-entry is refused while isInstallingApk is set. Every exit path, whether success, failure
     * or cancellation, ends in resetDownloadState so a later call can start again.
     */
    fun installLatestApk() {
        if (isInstallingApk) return
        isInstallingApk = true
        downloadProgress = 0
        isInstalling = false

        downloadJob = coroutineScope.launch {
            try {
                // trimEnd avoids a doubled slash, so a base ending in "/api/" becomes
                // ".../api/latest-version".
                val endpoint = baseUrlProvider.getBaseUrl().trimEnd('/') + "/latest-version"
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder().url(endpoint).build()
                val response = withContext(Dispatchers.IO) {
                    client.newCall(request).execute()
                }
                if (!response.isSuccessful) {
                    response.close()
                    shellErrorMessage = "Failed to fetch latest version: ${response.code}"
                    showShellErrorDialog = true
                    resetDownloadState()
                    return@launch
                }
                val jsonBody = response.body?.string() ?: run {
                    shellErrorMessage = "Empty response from server"
                    showShellErrorDialog = true
                    resetDownloadState()
                    return@launch
                }
                // optString with an empty default turns a missing or empty "Url" key into the "No
                // URL found" error; the key lookup is case-sensitive.
                val remoteApkUrl = JSONObject(jsonBody).optString("Url", "")
                if (remoteApkUrl.isEmpty()) {
                    shellErrorMessage = "No URL found in response"
                    showShellErrorDialog = true
                    resetDownloadState()
                    return@launch
                }
                val apkFile = withContext(Dispatchers.IO) {
                    // The progress callback writes downloadProgress on every chunk, and the call
                    // callback stores downloadCall for cancelDownload.
                    downloadApkFile(
                        remoteApkUrl,
                        { progress -> downloadProgress = progress },
                        { call -> downloadCall = call }
                    )
                }
                if (apkFile == null) {
                    shellErrorMessage = "Failed to download APK"
                    showShellErrorDialog = true
                    resetDownloadState()
                    return@launch
                }
                // Clearing the progress and setting isInstalling switches the UI from the download
                // phase to the install phase.
                downloadProgress = null
                isInstalling = true
                systemSettingsManager.installApk(apkFile.absolutePath)
                    .onSuccess { showToast("APK installed successfully") }
                    .onFailure { e ->
                        shellErrorMessage = "Failed to install APK: ${e.message}"
                        showShellErrorDialog = true
                    }
                resetDownloadState()
            } catch (e: CancellationException) {
                resetDownloadState()
                showToast("Download cancelled")
            } catch (e: Exception) {
                shellErrorMessage = "Failed to install latest APK: ${e.message}"
                showShellErrorDialog = true
                resetDownloadState()
            }
        }
    }

    /**
     * Clears every flag and both handles, which reopens the guard in installLatestApk.
     */
    private fun resetDownloadState() {
        isInstallingApk = false
        isInstalling = false
        downloadProgress = null
        downloadJob = null
        downloadCall = null
    }

    /**
     * The call is cancelled first to unblock the read, then the job. The flag resets are left to
     * the job's own catch branches.
     */
    fun cancelDownload() {
        downloadCall?.cancel()
        downloadJob?.cancel()
        downloadCall = null
        downloadJob = null
    }

    fun openDoor() {
        // The door calls run inside a coroutine, and their Result picks either the toast or the
        // error dialog.
        coroutineScope.launch {
            hardwareManager.openDoor()
                .onSuccess { showToast("Door opened") }
                .onFailure { e ->
                    shellErrorMessage = "Failed to open door: ${e.message}"
                    showShellErrorDialog = true
                }
        }
    }

    fun closeDoor() {
        coroutineScope.launch {
            hardwareManager.closeDoor()
                .onSuccess { showToast("Door closed") }
                .onFailure { e ->
                    shellErrorMessage = "Failed to close door: ${e.message}"
                    showShellErrorDialog = true
                }
        }
    }

    fun rotateScreen(clockwise: Boolean) {
        isProcessing = true
        // onFailure is chained first, but only one branch runs. On success the toast is shown and
        // the code waits 300 ms before asking the vendor to reboot; the reboot Result is ignored.
        // isProcessing clears only if reboot returns.
        coroutineScope.launch {
            deviceVendor.rotateScreen(clockwise)
                .onFailure { e ->
                    shellErrorMessage = "Failed to rotate screen: ${e.message}"
                    showShellErrorDialog = true
                }
                .onSuccess {
                    showToast("Screen rotated, rebooting...")
                    delay(300)
                    deviceVendor.reboot()
                }
            isProcessing = false
        }
    }

    /**
     * Rebooting is two-step: this only opens the dialog, and executeReboot closes it before
     * issuing the reboot.
     */
    fun confirmReboot() { showRebootDialog = true }

    fun executeReboot() {
        showRebootDialog = false
        systemSettingsManager.reboot().onFailure { e ->
            shellErrorMessage = "Failed to reboot: ${e.message}"
            showShellErrorDialog = true
        }
    }

    fun dismissRebootDialog() { showRebootDialog = false }

    fun confirmShutdown() { showShutdownDialog = true }

    /**
     * Mirrors executeReboot: the dialog closes first, and only a failed shutdown reopens UI, as
     * the error dialog.
     */
    fun executeShutdown() {
        showShutdownDialog = false
        systemSettingsManager.shutdown().onFailure { e ->
            shellErrorMessage = "Failed to shut down: ${e.message}"
            showShellErrorDialog = true
        }
    }

    fun dismissShutdownDialog() { showShutdownDialog = false }

    fun restartApp() {
        // The package's own launch intent is used. NEW_TASK with CLEAR_TASK starts a fresh task,
        // and the activity is requested before the process exits so the relaunch is already
        // queued.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent == null) {
            shellErrorMessage = "Failed to restart app: no launch intent found"
            showShellErrorDialog = true
            return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * The message is cleared together with the flag, so a later error never shows stale text.
     */
    fun dismissShellErrorDialog() {
        showShellErrorDialog = false
        shellErrorMessage = null
    }
}
