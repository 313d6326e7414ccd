/*
 * Exposes a board's hardware managers, namely watchdog, GPIO, Wiegand, network and system, plus an
 * IR camera that may be null. Both init forms take the application and a debug flag, and the
 * longer one also takes nullable JSON params. Either form may throw JSONException.
 */
package com.zenretra.face.basesystem

import android.app.Application
import com.zenretra.face.basesystem.gpio.IGPIO
import com.zenretra.face.basesystem.network.INetwork
import com.zenretra.face.basesystem.system.ISystemManager
import com.zenretra.face.basesystem.watchdog.IWatchdog
import com.zenretra.face.basesystem.well.IIRCameraWell
import com.zenretra.face.basesystem.wiegand.IWiegand
import org.json.JSONException
import org.json.JSONObject

interface ISystem {
    val watchdog: IWatchdog
    val GPIO: IGPIO
    val wiegand: IWiegand
    val wellIRCamera: IIRCameraWell?
    val systemManager: ISystemManager
    val network: INetwork


    @Throws(JSONException::class)
    fun init(application: Application, isDebug: Boolean)
    @Throws(JSONException::class)
    fun init(application: Application, isDebug: Boolean, params: JSONObject?)
    fun release()
}
