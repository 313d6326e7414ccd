package com.dalsalia

import android.app.Application
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.config.FaceSdkConfig

/**
 * Starts the board SDK once per process, as the SDK asks: system services, the SDK's service
 * (scheduled reboot, heartbeat, watchdog), device parameters and the U-disk selector.
 */
class KioskApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FaceSdkApplication.initFaceSDKApplication(FaceSdkConfig(BuildConfig.DEBUG, this))
    }
}
