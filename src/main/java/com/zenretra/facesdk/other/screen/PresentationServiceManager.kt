/*
 * Keeps a process-wide binding to PresentationService and forwards drawing calls to its binder.
 * startService stores a callback, binds with BIND_AUTO_CREATE and retries a failed bind. When
 * onServiceConnected delivers the binder, the callback runs once and is cleared. drawView,
 * changeADState and dismiss are dropped silently while no binder is held, which is before
 * connection, after stopService or after a disconnect.
 */
package com.zenretra.facesdk.other.screen

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.utils.log.logError
import com.zenretra.facesdk.utils.log.logInfo

/**
 * 管理副屏服务的类
 */
object PresentationServiceManager {

    private var presentationBinder: PresentationService.PresentationBinder? = null

    /**
     * Cleared after its first invocation, so a reconnect after a disconnect does not call it
     * again.
     */
    private var mServiceConnectionSuccess: (() -> Unit)? = null

    private  var retryCount = 0


    fun startService(connectionSuccessCallback: () -> Unit) {
        mServiceConnectionSuccess = connectionSuccessCallback
        val mContext = globalApplication()
        val intentBind = Intent(mContext, PresentationService::class.java)
        // true only means the bind was accepted; the binder itself arrives later in
        // onServiceConnected.
        val isSuccess = mContext.bindService(intentBind, connection, Context.BIND_AUTO_CREATE)

        if (isSuccess) {
            retryCount = 0
            logInfo("副屏控制服务连接成功 $retryCount ")
        } else {
            when {
                //  连接失败，重试
                retryCount < 3 -> {
                    retryCount += 1
                    startService(connectionSuccessCallback)
                    logError("副屏控制服务连接失败第 $retryCount 次")
                }
                else -> {
                    logError("副屏控制服务连接失败 $retryCount ")
                    retryCount = 0
                }
            }
        }
    }

    fun stopService() {
        retryCount = 0
        // The binder is cleared here directly because unbindService does not trigger
        // onServiceDisconnected.
        globalApplication().unbindService(connection)
        presentationBinder = null
    }

    fun drawView(view: View) {
        presentationBinder?.drawView(view)
    }

    fun drawView(layoutId: Int) {
        presentationBinder?.drawView(layoutId)
    }

    fun changeADState(isEnable: Boolean) {
        presentationBinder?.changeADState(isEnable)
    }

    fun dismiss() {
        presentationBinder?.dismiss()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            logInfo("副屏服务已连接  $name")
            // The cast holds because the service runs in this process and onBind returns the
            // PresentationBinder object itself.
            presentationBinder = service as PresentationService.PresentationBinder
            mServiceConnectionSuccess?.invoke()
            mServiceConnectionSuccess = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            presentationBinder = null
            logError("副屏服务已断开连接  $name")
        }
    }

}
