/*
 * Wraps a handheld's scanner service for QR input. Construction connects to the Scanner singleton
 * and registers a broadcast receiver for scan results. Once the connection succeeds, the scanner
 * is switched to mode 0, and results then arrive only through that receiver as the "data" string
 * extra, which is handed to the listener. scanOnce starts a scan, and release disconnects and
 * unregisters the receiver.
 */
package com.zenretra.facesdk.other.hid.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.rsk.scandemon6603.Scanner
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.other.hid.IHID
import com.zenretra.facesdk.other.hid.IHIDResultListener
import com.zenretra.facesdk.utils.log.logInfo

/**
 * 手持机二维码扫码模块
 *
 * @param mListener 数据结果监听
 */
class GTMobileQRCodeHelper(private val mListener: IHIDResultListener?) : IHID {

    private var isInit = false

    private var isConnectSuccess = false

    private var mQRCodeContentReceiver: QRCodeContentReceiver = QRCodeContentReceiver()

    init {
        init()
    }

    private fun init() {
        // Guarding on isInit makes a repeated init a no-op, so the receiver is never registered
        // twice; unInit mirrors the guard so unregisterReceiver only runs after a registration.
        if (isInit) {
            return
        }

        isInit = true

        val mApplication = globalApplication()
        // The lambda runs when the connection succeeds, and only then is the scan mode checked and
        // changed.
        Scanner.getInstance().connect(mApplication) {
            mListener?.onLog(0, "connect success")
            this.isConnectSuccess = true
            //连接成功，将手持机切换为扫码模式 0（广播接收）
            changeToReceiverMode()
        }

        mApplication.registerReceiver(mQRCodeContentReceiver, IntentFilter(RECEIVER_ACTION))
    }

    private fun unInit() {
        if (!isInit) {
            return
        }

        isInit = false

        Scanner.getInstance().disconnect()

        globalApplication().unregisterReceiver(mQRCodeContentReceiver)
    }

    private fun changeToReceiverMode() {
        val mode: Int = Scanner.getInstance().getScanMode()
        logInfo("手持机扫码模式：$mode")
        // The mode is only written when it differs from 0: a reading of 1 is reset to 0, and a
        // reading of 0 is left alone.
        if (mode != 0) {
            Scanner.getInstance().setScanMode(0)
        }
    }

    fun scanOnce() {
        Scanner.getInstance().start()
    }

    inner class QRCodeContentReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                // A null intent, or one without the "data" extra, is dropped without reaching the
                // listener.
                val data = intent.getStringExtra("data")
                if (data != null) {
                    mListener?.onCompleteData(data)
                }
            }
        }
    }

    override fun release() {
        unInit()
    }

    companion object {
        private const val RECEIVER_ACTION = "com.scanner.result"
    }
}
