/*
 * Works out which temperature module a device has and stores it in
 * TemperatureHelper.currentTemperatureModule. Certain device models are answered at once, without
 * serial I/O. Otherwise a serial port is opened and probed first with the CS handler, then with
 * the simple-command handler, and finally the device's probe model number decides. Each probe
 * registers its callback before writing the detect command, and detectComplete reports the result
 * and closes the port.
 */
package com.zenretra.facesdk.temperature.module

import com.zenretra.facesdk.temperature.TemperatureHelper
import com.zenretra.facesdk.temperature.handle.CSTemperatureDataProcess
import com.zenretra.facesdk.temperature.handle.ITemperatureProcess
import com.zenretra.facesdk.temperature.handle.SimpleTemperatureDataProcess
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.getTemperatureProbeModel
import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial

/**
 * 测温模块判断类，用于判断设备对应的测温模块是哪一个
 */
internal class TemperatureModuleHelper {

    private lateinit var mSerial: MySerial

    private var mTemperatureModuleResult: OnTemperatureModuleResult? = null

    private lateinit var mTemperatureHandle: ITemperatureProcess

    fun startDetectModuleInfo(serialPort: String, onTemperatureModuleResult: OnTemperatureModuleResult) {

        if (ESFaceUtils.isSamsung6818()) {
            TemperatureHelper.currentTemperatureModule = getModuleByDeviceNumber()
            onTemperatureModuleResult.onResult(TemperatureHelper.currentTemperatureModule)
            return
        }
        if (ESFaceUtils.isGTR900P() || ESFaceUtils.isGTR366Mobile()) {
            TemperatureHelper.currentTemperatureModule = TemperatureModule.MODULE_GT_14
            onTemperatureModuleResult.onResult(TemperatureHelper.currentTemperatureModule)
            return
        }

        mTemperatureModuleResult = onTemperatureModuleResult
        mTemperatureHandle = CSTemperatureDataProcess()
        // The callback reads mTemperatureHandle on every frame, so replacing the handler during
        // the fallback sends incoming data to the new probe.
        mSerial = TemperatureHelper.buildTemperatureSerial(serialPort, object : ISerialDataCallback {
            override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                data?.let {
                    mTemperatureHandle.processTemperatureData(data, len)
                }
            }
        })

        mSerial.openPort()

        checkCSTemperatureModule()
    }

    /**
     * Only reached on the serial path, so mSerial is initialised by then; the immediate
     * device-model paths never set mTemperatureModuleResult or open a port.
     */
    private fun detectComplete(module: TemperatureModule) {
        TemperatureHelper.currentTemperatureModule = module
        mTemperatureModuleResult?.onResult(module)
        mSerial.closePort()
    }

    private fun checkSimpleTemperatureModule() {
        (mTemperatureHandle as SimpleTemperatureDataProcess).startDetectModule {
            logInfo("测温模块：是否是存在支持简单指令的测温模块:$it")
            if (it) {
                detectComplete(TemperatureModule.MODULE_40_SIMPLE)
            } else {
                detectComplete(getModuleByDeviceNumber())
            }
        }
        mSerial.writePort(mTemperatureHandle.getDetectTemperatureCMD())
    }

    private fun checkCSTemperatureModule() {
        (mTemperatureHandle as CSTemperatureDataProcess).startDetectModule {
            logInfo("是否存在长视的测温模块：$it")

            if (it) {
                detectComplete(TemperatureModule.MODULE_CS)
            } else {
                // The handler is swapped before the simple probe starts, so its waiting flag
                // catches the reply to the next command.
                mTemperatureHandle = SimpleTemperatureDataProcess()
                checkSimpleTemperatureModule()
            }
        }
        mSerial.writePort(mTemperatureHandle.getDetectTemperatureCMD())
    }

    /**
     * 根据设备参数中的测温探头型号判断测温模块
     */
    private fun getModuleByDeviceNumber(): TemperatureModule {
        // Probe model 0, or any value other than 1 and 2, maps to MODULE_40.
        return when (getTemperatureProbeModel()) {
            0 -> TemperatureModule.MODULE_40
            1 -> TemperatureModule.MODULE_21
            2 -> TemperatureModule.MODULE_41
            else -> TemperatureModule.MODULE_40
        }
    }

    interface OnTemperatureModuleResult {
        /**
         * 测温模块的检测结果
         */
        fun onResult(module: TemperatureModule)
    }
}
