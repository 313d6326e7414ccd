/*
 * Keeps one process-wide holder that starts mount monitoring through ExternalMountHelper as soon
 * as it is built and stops it on release. initSDK must run first, since instance and externalMount
 * throw IllegalStateException while no holder exists.
 */
package com.obrovio.udiskfileselector

import android.content.Context
import com.obrovio.udiskfileselector.helper.ExternalMountHelper

class UDiskFileSelectorApplication(context: Context) {

    val externalMountHelper = ExternalMountHelper(context)

    init {
        externalMountHelper.startMonitorMount()
    }

    fun release() {
        externalMountHelper.stopMonitorMount()
    }

    companion object {

        @Volatile
        private var INSTANCE: UDiskFileSelectorApplication? = null

        @JvmStatic
        fun initSDK(context: Context): UDiskFileSelectorApplication {
            // The second null check inside the lock stops two racing threads from each building a
            // holder and starting monitoring twice.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UDiskFileSelectorApplication(
                    context = context.applicationContext
                ).also { INSTANCE = it }
            }
        }

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun instance(): UDiskFileSelectorApplication {
            if (INSTANCE == null)
                throw IllegalStateException("调用 instance 方法时，请先调用初始化 UDiskFileSelectorApp.initSDK 方法")
            return INSTANCE!!
        }

        @JvmStatic
        val externalMount: ExternalMountHelper
            get() = instance().externalMountHelper
    }
}
