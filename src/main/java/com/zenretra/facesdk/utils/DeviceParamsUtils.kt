/*
 * Derives and caches device facts from the device number reported by ESFaceUtils: a model code,
 * the temperature probe model, a numeric serial, and the health-code and hidden-read-card flags.
 * Each getter runs initDeviceParams while its cached value is still null and otherwise returns a
 * default (false, 0 or -1). A cache left null therefore makes later calls parse again, and an
 * empty device number caches nothing. initDeviceParams picks one of three parsers by platform and
 * number shape, then passes the prefix and numeric serial to initDeviceModel and
 * initTemperatureProbeModel. The is* helpers combine the cached model with platform checks from
 * ESFaceUtils.
 */
package com.zenretra.facesdk.utils

import android.hardware.Camera
import com.zenretra.facesdk.FaceSdkApplication
import com.zenretra.facesdk.camera.CameraSizeHelper
import com.zenretra.facesdk.camera.bean.DeviceCameraType
import com.zenretra.facesdk.faceSdkApplication
import com.zenretra.facesdk.handler.MainHandler
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.other.usb.readUsbDevice
import java.util.Locale
import java.util.regex.Pattern

//设备型号
private var deviceModel: Int? = null

/**
 * Codes 100 to 104 and 200 to 201 are set only when ESFaceUtils.isRK() is true, by prefix letter
 * or by the debug serial.
 */
const val DEVICE_MODEL_T = 101
const val DEVICE_MODEL_X = 100
const val DEVICE_MODEL_Q = 102
const val DEVICE_MODEL_E = 103
const val DEVICE_MODEL_R = 104
/**
 * Values stored in temperatureProbeModel; is90621 and is90641 compare against them.
 */
const val TEMPERATURE_PROBE_MODEL_90640 = 0
const val TEMPERATURE_PROBE_MODEL_90621 = 1
const val TEMPERATURE_PROBE_MODEL_90641 = 2

/**
 * Codes 1 to 13 come from the three-letter prefix table in initDeviceModel, which RK numbers also
 * reach when no single letter matches.
 */
const val DEVICE_MODEL_ESRL = 1
const val DEVICE_MODEL_RLB = 2
const val DEVICE_MODEL_RLB_TWO = 3
const val DEVICE_MODEL_RLC = 4
const val DEVICE_MODEL_RLC_TWO = 5
const val DEVICE_MODEL_RLK = 6
const val DEVICE_MODEL_RLK_TWO = 7
const val DEVICE_MODEL_RLX = 8
const val DEVICE_MODEL_RLD = 9
const val DEVICE_MODEL_RLM = 10
const val DEVICE_MODEL_RLV = 11
const val DEVICE_MODEL_RLQ = 12
const val DEVICE_MODEL_RLE = 13

const val DEVICE_MODEL_H = 200
const val DEVICE_MODEL_K = 201

// 定义常量代替硬编码的字符串
private const val DEBUG_SERIAL_NUMBER = "RLK-0010180"
/**
 * handleRKSN splits on the first H if present, else on the first T; the dash selects the
 * dash-separated parser.
 */
private const val ALPHANUMERIC_SEPARATOR_SAMSUNG_6818 = "-"
private const val ALPHANUMERIC_SEPARATOR_LANDSCAPE = "H"
private const val ALPHANUMERIC_SEPARATOR_RK_3288 = "T"

//是否健康码类型设备
private var isHealthCode: Boolean? = null

//是否无感刷卡类型设备
private var isHiddenReadCard: Boolean? = null

//数字序列号（按照常规一般序列号排序）
private var digitalSerialNumber: Long? = null

/* 测温模块型号
 * 90640；90621;90641
 */
private var temperatureProbeModel: Int? = null

/**
 * Returns the raw cached value, possibly null, without running initDeviceParams, unlike
 * getDeviceTemperatureProbeModel.
 */
fun getTemperatureProbeModel(): Int? {
    return temperatureProbeModel
}

/**
 * A non-null value stops getDeviceTemperatureProbeModel from parsing, but a later initDeviceParams
 * call overwrites it, except on the GTR900P and GTR366Mobile branch.
 */
fun setTemperatureProbeModel(temperatureProbeModel: Int?) {
    com.zenretra.facesdk.utils.temperatureProbeModel = temperatureProbeModel
}

fun isHealthCodeDevice(): Boolean {
    if (isHealthCode == null) {
        initDeviceParams()
    }
    // isHealthCode is assigned only by the two serial parsers, and by the dash parser only as
    // true. It may stay null, in which case each call runs initDeviceParams again and returns
    // false.
    return isHealthCode ?: false
}

fun isHiddenReadCardDevice(): Boolean {
    if (isHiddenReadCard == null) {
        initDeviceParams()
    }
    return isHiddenReadCard ?: false
}

/**
 * 获取数字类型的设备序列号
 * @return 数字类型的设备序列号
 */
fun getDigitalSerialNumber(): Long {
    if (digitalSerialNumber == null) {
        initDeviceParams()
    }
    return digitalSerialNumber ?: 0
}

/**
 * 获取红外测温模块型号
 * * 90640；90621；90641
 */
fun getDeviceTemperatureProbeModel(): Int {
    if (temperatureProbeModel == null) {
        initDeviceParams()
    }
    return temperatureProbeModel ?: -1
}

fun getDeviceModel(): Int {
    if (deviceModel == null) {
        initDeviceParams()
    }
    return deviceModel ?: -1
}

//初始化设备型号
fun initDeviceParams() {
    var deviceNumber = ESFaceUtils.getDeviceNumber()
    if (deviceNumber.isEmpty()) {
        return
    }
    //是否RK设备
    val isRKPlatform = ESFaceUtils.isRK()

    // 原始序列号
    var serialNumber = ""

    // 根据设备类型解析序列号，之后 deviceNumber 保存用于判断型号的前缀
    when {
        // RK 设备
        isRKPlatform -> {
            // RK numbers are normalised before parsing. For example, YST0012 becomes YT0012, which
            // handleRKSN splits at T into prefix Y and serial 12. The fixed ET63715 gives prefix E
            // and serial 63715.
            if (ESFaceUtils.isZGRK3399()) {
                deviceNumber = "ET63715"
            } else if (deviceNumber.startsWith("YST")) {
                deviceNumber = "YT" + deviceNumber.removePrefix("YST")
            } else if (deviceNumber.startsWith("Y")) {
                deviceNumber = deviceNumber.removePrefix("Y")
            }
            // handleRKSN throws when the number has neither H nor T, because substring(0, -1)
            // fails, or when the part after the separator is not a Long.
            try {
                val serialNumberPrefix = handleRKSN(deviceNumber)
                serialNumber = deviceNumber
                deviceNumber = serialNumberPrefix
            } catch (e: Exception) {
                //兼容非法的序列号的应用
                val config = faceSdkApplication().config
                // Only the two package names listed recover: the config device number is set to
                // T0, which parses as prefix T and serial 0. Any other package rethrows, so
                // initDeviceParams stops before caching a model.
                when (config.application.packageName) {
                    "com.szfacebook.facedemo", "com.rlapk" -> {
                        config.deviceNumber = "T0"
                        config.deviceNumber?.let { serialNumber = it }
                        deviceNumber = handleRKSN(serialNumber)
                    }

                    else -> {
                        throw e
                    }
                }
            }
        }
        // 三星6818设备
        deviceNumber.contains(ALPHANUMERIC_SEPARATOR_SAMSUNG_6818) -> {
            // Example: RLC-1000123 gives prefix RLC, no fourth character so isHiddenReadCard is
            // false, and a leading 1 that sets isHealthCode, leaving serial 123 and therefore
            // DEVICE_MODEL_RLC.
            serialNumber = deviceNumber
            deviceNumber = handleSamsung6818SN(deviceNumber)
        }
        // 其他设备，使用完整序列号判断型号
        else -> {
            // The full number stays the prefix and all its digits form the serial. For example,
            // RLK80500 gives serial 80500 and matches RLK, so DEVICE_MODEL_RLK_TWO. With no
            // digits, toLong on the empty string fails and the serial becomes 0.
            try {
                // 过滤数字
                val newStr = Pattern.compile("[^0-9]").matcher(deviceNumber)
                    .replaceAll("")
                digitalSerialNumber = newStr.toLong()
            } catch (e: Exception) {
                digitalSerialNumber = 0L
                e.printStackTrace()
            }
            serialNumber = deviceNumber
        }
    }

    //过滤调试序列号
    if (isRKPlatform && serialNumber == DEBUG_SERIAL_NUMBER) {
        deviceModel = DEVICE_MODEL_X
    } else {
        initDeviceModel(deviceNumber, digitalSerialNumber!!)
    }

    // Model and probe detection both read the serial parsed above, so they must run after it.
    initTemperatureProbeModel(digitalSerialNumber!!)

    // These run on every completed parse, because initDeviceParams has no guard of its own.
    readUsbDevice()

    CameraSizeHelper.getInstance().initCameraSize()

    //需要再次读取一次
    if (ESFaceUtils.isSamsung6818()) {
        // The retry is posted to MainHandler to run once after 1000 ms, so initDeviceParams
        // returns before it happens.
        val mainHandler = MainHandler.instance()
        mainHandler.postDelayed(1 * 1000L, SafeRunnable {
            readUsbDevice()
            CameraSizeHelper.getInstance().initCameraSize()
        })
    }

}

/**
 * Everything before the separator becomes the prefix and everything after is parsed as the serial.
 * A separator at index 0 becomes the prefix itself: H0150 gives prefix H and serial 150, while
 * X12H7 gives prefix X12 and serial 7. Both device-type flags are reset to false here.
 */
private fun handleRKSN(serialNumber: String): String {
    var alphanumericSeparator = ALPHANUMERIC_SEPARATOR_LANDSCAPE
    val alphanumericSeparatorIndex = if (serialNumber.contains(ALPHANUMERIC_SEPARATOR_LANDSCAPE)) {
        serialNumber.indexOf(ALPHANUMERIC_SEPARATOR_LANDSCAPE)
    } else {
        alphanumericSeparator = ALPHANUMERIC_SEPARATOR_RK_3288
        serialNumber.indexOf(ALPHANUMERIC_SEPARATOR_RK_3288)
    }
    // 提取字母分隔符前的字符串，如果分隔符是第一个字符则为分隔符本身
    val alphanumericSeparatorString =
        if (alphanumericSeparatorIndex != 0) serialNumber.substring(
            0,
            alphanumericSeparatorIndex
        ) else alphanumericSeparator
    // 提取序列号
    val numericSerialNumber = serialNumber.substring(
        alphanumericSeparatorIndex + 1,
        serialNumber.length
    )

    //是否无感刷卡类型设备
    isHiddenReadCard = false
    //是否健康码类型设备
    isHealthCode = false
    // 数字自然排序的序号
    digitalSerialNumber = numericSerialNumber.toLong()
    return alphanumericSeparatorString
}

// 三星6818 序列号处理
private fun handleSamsung6818SN(serialNumber: String): String {

    // 按照 '-' 分割
    val serialParts = serialNumber.split(ALPHANUMERIC_SEPARATOR_SAMSUNG_6818)
    // 前缀
    val alphanumericSeparatorString = serialParts.getOrNull(0) ?: ""
    // 数字序列号
    var numericSerialNumber = serialParts.getOrNull(1) ?: ""
    // 字母分隔符
    val alphanumericSeparator = alphanumericSeparatorString.getOrNull(3)?.toString()
        ?.uppercase(Locale.CHINA) ?: ""

    //是否无感刷卡类型设备
    isHiddenReadCard = alphanumericSeparator == "C"

    //是否健康码类型设备
    if (numericSerialNumber.startsWith("1")) {
        // A leading 1 is a flag rather than a digit: it sets isHealthCode and is stripped before
        // parsing. Otherwise isHealthCode keeps its previous value.
        isHealthCode = true
        numericSerialNumber = numericSerialNumber.removePrefix("1")
    }

    // 数字自然排序的序号
    digitalSerialNumber = numericSerialNumber.toLongOrNull()
    return alphanumericSeparatorString
}

/**
 * Platform checks win over the serial. GTR900P and GTR366Mobile leave the model unchanged, and RK,
 * GT and GTR229 force 90640. Other devices are graded by serial: 59999 to 80001 or 9850 to 10000
 * give 90621, 110001 and above give 90641, and the rest give 90640. For example, 70000 gives 90621
 * and 105000 gives 90640.
 */
private fun initTemperatureProbeModel(serialNumberInt: Long) {
    when {
        ESFaceUtils.isGTR900P() || ESFaceUtils.isGTR366Mobile() -> {

        }

        ESFaceUtils.isRK() || ESFaceUtils.isGT() || ESFaceUtils.isGTR229() -> {
            temperatureProbeModel = TEMPERATURE_PROBE_MODEL_90640
        }
        else -> {
            when {
                ((59999L <= serialNumberInt && serialNumberInt < 80002L)
                        || (9850L <= serialNumberInt && serialNumberInt < 10001L))
                -> {
                    //6-8万的型号使用90621模块
                    temperatureProbeModel = TEMPERATURE_PROBE_MODEL_90621
                }

                serialNumberInt >= 110001L -> {
                    //11万开始使用90641模块
                    temperatureProbeModel = TEMPERATURE_PROBE_MODEL_90641
                }

                else -> {
                    temperatureProbeModel = TEMPERATURE_PROBE_MODEL_90640
                }
            }
        }
    }
}

//初始化设备型号
private fun initDeviceModel(serialNumberPrefix: String, serialNumberInt: Long) {
    val isRKPlatform = ESFaceUtils.isRK()

    //初始化设备型号
    when {
        // On RK the first letter of the prefix decides, tested in the order K, H, T, X, Q, E, R; Q
        // and E also set isHiddenReadCard. A prefix matching none of these falls through to the
        // table below.
        isRKPlatform -> {
            when {
                serialNumberPrefix.startsWith("K") -> {
                    deviceModel = DEVICE_MODEL_K
                    return
                }

                serialNumberPrefix.startsWith("H") -> {
                    deviceModel = DEVICE_MODEL_H
                    return
                }

                serialNumberPrefix.startsWith("T") -> {
                    deviceModel = DEVICE_MODEL_T
                    return
                }

                serialNumberPrefix.startsWith("X") -> {
                    deviceModel = DEVICE_MODEL_X
                    return
                }

                serialNumberPrefix.startsWith("Q") -> {
                    deviceModel = DEVICE_MODEL_Q
                    //是否无感刷卡类型设备
                    isHiddenReadCard = true
                    return
                }

                serialNumberPrefix.startsWith("E") -> {
                    deviceModel = DEVICE_MODEL_E
                    //是否无感刷卡类型设备
                    isHiddenReadCard = true
                    return
                }

                serialNumberPrefix.startsWith("R") -> {
                    deviceModel = DEVICE_MODEL_R
                    return
                }
            }
        }
    }

    when {
        // Prefixes are tested in this order; RLK, RLC and RLB split further by serial, and
        // anything unmatched becomes DEVICE_MODEL_ESRL.
        serialNumberPrefix.startsWith("RLQ") -> {
            deviceModel = DEVICE_MODEL_RLQ
        }

        serialNumberPrefix.startsWith("RLE") -> {
            deviceModel = DEVICE_MODEL_RLE
        }

        serialNumberPrefix.startsWith("RLV") -> {
            deviceModel = DEVICE_MODEL_RLV
        }

        serialNumberPrefix.startsWith("RLM") -> {
            deviceModel = DEVICE_MODEL_RLM
        }

        serialNumberPrefix.startsWith("RLK") -> {
            // The second RLK variant covers 80000 to 81000 inclusive, so 80500 gives RLK_TWO and
            // 81001 gives RLK.
            if (80000L <= serialNumberInt && serialNumberInt < 81001L) {
                deviceModel = DEVICE_MODEL_RLK_TWO
            } else {
                deviceModel = DEVICE_MODEL_RLK
            }
        }

        serialNumberPrefix.startsWith("RLX") -> {
            deviceModel = DEVICE_MODEL_RLX
        }

        serialNumberPrefix.startsWith("RLD") -> {
            deviceModel = DEVICE_MODEL_RLD
        }

        serialNumberPrefix.startsWith("RLC") -> {
            // The test is strictly above 30000, so 30000 itself stays RLC.
            deviceModel = if (serialNumberInt > 30000) {
                DEVICE_MODEL_RLC_TWO
            } else {
                DEVICE_MODEL_RLC
            }
        }

        serialNumberPrefix.startsWith("RLB") -> {
            // The test is strictly above 8000, so 8001 gives RLB_TWO and 8000 gives RLB.
            deviceModel = if (serialNumberInt > 8000) {
                DEVICE_MODEL_RLB_TWO
            } else {
                DEVICE_MODEL_RLB
            }
        }

        else -> {
            deviceModel = DEVICE_MODEL_ESRL
        }
    }
}

//是否RLB设备
fun isRLBDevice(): Boolean {
    return getDeviceModel().run {
        this == DEVICE_MODEL_RLB || this == DEVICE_MODEL_RLB_TWO
    }
}

//是否RLC设备
fun isRLCDevice(): Boolean {
    // Only the first RLC variant counts here; DEVICE_MODEL_RLC_TWO is classed as a scan device
    // instead.
    return getDeviceModel().run {
        this == DEVICE_MODEL_RLC
    }
}

//是否RLK设备
fun isRLKDevice(): Boolean {
    return getDeviceModel().run {
        this == DEVICE_MODEL_RLK || this == DEVICE_MODEL_RLK_TWO
    }
}

//是否扫码设备
fun isScanQrCodeDevice(): Boolean {
    return getDeviceModel().run {
        this == DEVICE_MODEL_RLX || this == DEVICE_MODEL_RLC_TWO || this == DEVICE_MODEL_RLQ
    }
}

//是否RLD设备
fun isRLDDevice(): Boolean {
    return getDeviceModel().run {
        this == DEVICE_MODEL_RLD
    }
}

/**
 * 是否默认使用室外摄像头
 */
fun isOutdoorCamera(): Boolean {
    //是否DD3566
    if (ESFaceUtils.isDD3566()) {
        // Each platform check answers true on its own; only when none applies does the model
        // decide.
        return true
    }
    if (ESFaceUtils.isRK()) {
        return true
    }
    if (ESFaceUtils.isGTR366()) {
        return true
    }
    if (ESFaceUtils.isGT() || ESFaceUtils.isGTR229()) {
        return true
    }
    // Inside run, this is the model code for the direct comparisons, while the helper calls read
    // getDeviceModel again themselves.
    getDeviceModel().run {
        return isScanQrCodeDevice()
                || isRLKDevice()
                || isRLDDevice()
                || this == DEVICE_MODEL_RLV
                || this == DEVICE_MODEL_RLM
                || this == DEVICE_MODEL_RLE
    }
}

/**
 * 是否有小摄像头
 * @return Boolean
 */
fun isSmallCamera(): Boolean {
    return isRLBDevice() || isRLCDevice()
}

/**
 * 是否存在红外摄像头
 * @return Boolean
 */
fun isExistIRCamera(): Boolean {

    //是否DD3566
    if (ESFaceUtils.isDD3566()) {
        return true
    }
    // On RK the first matching check decides. A USB gate camera or K28RK3288 means no IR camera.
    // RK3568Large or RK3128 need at least two reported cameras. RKK56 with a system version date
    // at or past the threshold means yes. 1080x1920 portrait means yes for any camera type but
    // MIPI_USB_2. Everything else on RK means yes.
    if (ESFaceUtils.isRK()) {
        if (CameraSizeHelper.getInstance().isExistUsbGateCamera) {
            return false
        }
        if (ESFaceUtils.isK28RK3288()) {
            return false
        }
        if (ESFaceUtils.isRK3568Large() || ESFaceUtils.isRK3128()) {
            return Camera.getNumberOfCameras() >= 2
        }
        if (ESFaceUtils.isRKK56() && ESFaceUtils.getSystemVersionModifyDate() >= 20240813) {
            return true
        }
        //1080*1920 是用双目
        if (ESFaceUtils.is10801920Portrait() || ESFaceUtils.isRK3568Large()) {
            return CameraSizeHelper.getInstance().deviceCameraType != DeviceCameraType.MIPI_USB_2
        }
        return true
    }
    if (ESFaceUtils.isGTR900P() || ESFaceUtils.isGTR366Mobile() || ESFaceUtils.isR350()) {
        return false
    }
    if (ESFaceUtils.isGT() || ESFaceUtils.isGTR229()) {
        return true
    }

    // Scan devices have no IR camera and other non-RLK devices have one. RLK devices depend on the
    // serial, except that a debug build with the debug serial counts as having one.
    if (isScanQrCodeDevice()) {
        return false
    }
    if (isRLKDevice().not() || (FaceSdkApplication.instance().config.isDebug && ESFaceUtils.getDeviceNumber() == "RLK-0010180")) {
        return true
    }
    val value = getDigitalSerialNumber()
    // For example, serial 9600 gives true, 20000 gives false and 30001 gives true.
    return when {
        value > 30000L -> true
        else -> 9500L <= value && value < 10000L
    }
}

/**
 * Both helpers run initDeviceParams while the probe model is still null.
 */
fun is90621(): Boolean {
    return getDeviceTemperatureProbeModel() == TEMPERATURE_PROBE_MODEL_90621
}

fun is90641(): Boolean {
    return getDeviceTemperatureProbeModel() == TEMPERATURE_PROBE_MODEL_90641
}

/**
 * A non-null config lightType wins: 1 or 3 means white LED only, and any other value means not.
 * Only a null lightType falls back to the model list.
 */
fun isOnlyWitheLED(): Boolean {
    val lightType = faceSdkApplication().config.lightType
    return if (lightType != null) {
        lightType == 1 || lightType == 3
    } else {
        getDeviceModel().run {
            this == DEVICE_MODEL_K
                    || this == DEVICE_MODEL_E
                    || this == DEVICE_MODEL_R
                    || this == DEVICE_MODEL_RLQ
                    || this == DEVICE_MODEL_RLE
        }
    }
}
