/*
 * Controls hzmct devices through EnjoySDK, mapping its integer status codes and exceptions into
 * Result values. Every SDK-backed method reports EnjoyApiNotSupportException as
 * UnsupportedOperationException and any other exception as a plain failure, while installApk
 * shells out to the package manager instead. Multi-step operations stop at the first failed step.
 * Camera and live stream support are switched off.
 */
package com.dalsalia.vendor

import android.content.Context

import com.hzmct.enjoysdk.api.EnjoySDK
import com.hzmct.enjoysdk.transform.EnjoyApiNotSupportException
import com.mc.android.mckeepalive.McKeepAliveApp

class HzmctVendor(context: Context) : DeviceVendor {
    private val sdk = EnjoySDK(context)
    /**
     * Interval passed to the keep-alive registration in setLaunchOnStartup.
     */
    private val keepAliveSeconds = 20

    override val manufacturer: String = "hzmct"
    override val supportsCamera: Boolean = false
    override val supportsLiveStream: Boolean = false

    /**
     * SDK calls return 0 for success; sdkResult wraps any other code in a failure naming the
     * operation, so code 3 from setStatusBarShowStatus becomes "setStatusBarShowStatus failed
     * (code: 3)".
     */
    private fun ok(code: Int) = code == 0
    private fun sdkResult(code: Int, op: String): Result<Unit> =
        if (ok(code)) Result.success(Unit) else Result.failure(RuntimeException("$op failed (code: $code)"))

    override fun installApk(path: String): Result<Unit> = runCatching {
        // Runs pm install with -r so an existing install is replaced, blocking until the process
        // exits.
        val proc = Runtime.getRuntime().exec(arrayOf("pm", "install", "-r", path))
        try {
            val exit = proc.waitFor()
            if (exit != 0) {
                // Error output is read after a nonzero exit so the reason appears in the thrown
                // message, which runCatching turns into a failure.
                val err = proc.errorStream.bufferedReader().readText().trim()
                throw RuntimeException("pm install failed (exit $exit): $err")
            }
        } finally {
            // destroy also closes the process's three streams.
            proc.destroy()
        }
    }

    override fun setStatusBarHidden(hide: Boolean): Result<Unit> = try {
        // The SDK takes a show flag, so hide is inverted; the navigation bar is changed only if
        // the status bar call succeeded, with hide true sent as 0 and false as 1.
        val statusResult = sdkResult(sdk.setStatusBarShowStatus(!hide), "setStatusBarShowStatus")
        if (statusResult.isFailure) statusResult
        else sdkResult(sdk.setNavigationBarShowStatus(if (hide) 0 else 1), "setNavigationBarShowStatus")
    } catch (_: EnjoyApiNotSupportException) {
        Result.failure(UnsupportedOperationException("'setStatusBarHidden' not supported on this hzmct device"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    override fun setLaunchOnStartup(isLauncher: Boolean): Result<Unit> = try {
        // Disabling only turns keep-alive off; no app entry is removed here.
        if (!isLauncher) {
            sdkResult(sdk.EnableKeepAlive(false), "EnableKeepAlive")
        } else {
            val r = sdkResult(sdk.EnableKeepAlive(true), "EnableKeepAlive")
            if (r.isFailure) r
            else {
                // Describes the com.dalsalia package with the configured interval and priority 1.
                val app = McKeepAliveApp().apply {
                    setPackagename("com.dalsalia")
                    setInterval(keepAliveSeconds)
                    setPriority(1)
                }
                // A nonzero code from addKeepAliveAPP is not returned; the same entry is then
                // applied with setKeepAliveAppPreference, whose code decides the result.
                if (ok(sdk.addKeepAliveAPP(arrayListOf(app)))) Result.success(Unit)
                else sdkResult(sdk.setKeepAliveAppPreference(app), "setKeepAliveAppPreference")
            }
        }
    } catch (_: EnjoyApiNotSupportException) {
        Result.failure(UnsupportedOperationException("'setLaunchOnStartup' not supported on this hzmct device"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    override fun rotateScreen(clockwise: Boolean): Result<Int> {
        // If the SDK cannot read the rotation, 0 is assumed so the turn still proceeds; any other
        // read error ends the call at once.
        val current = try {
            sdk.getSystemRotation()
        } catch (_: EnjoyApiNotSupportException) {
            0
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return try {
            // Adding 270 turns counter-clockwise without going negative: from 0, clockwise gives
            // 90 and counter-clockwise 270; from 270, clockwise wraps to 0.
            val next = if (clockwise) (current + 90) % 360 else (current + 270) % 360
            val code = sdk.setSystemRotation(next)
            if (ok(code)) Result.success(next)
            else Result.failure(RuntimeException("setSystemRotation failed (code: $code)"))
        } catch (_: EnjoyApiNotSupportException) {
            Result.failure(UnsupportedOperationException("'rotateScreen' not supported on this hzmct device"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun reboot(): Result<Unit> = try {
        // No status code is checked here; only an exception from the SDK counts as failure, and
        // the same holds for shutdown.
        sdk.reboot()
        Result.success(Unit)
    } catch (_: EnjoyApiNotSupportException) {
        Result.failure(UnsupportedOperationException("'reboot' not supported on this hzmct device"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    override fun shutdown(): Result<Unit> = try {
        sdk.shutdown(true)
        Result.success(Unit)
    } catch (_: EnjoyApiNotSupportException) {
        Result.failure(UnsupportedOperationException("'shutdown' not supported on this hzmct device"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
