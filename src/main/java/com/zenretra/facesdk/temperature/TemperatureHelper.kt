/*
 * Drives a serial-port thermometer: once the module type is known, it picks a frame parser
 * (ITemperatureProcess), opens the port and reports each parsed reading to ITemperatureResult. The
 * first startDetectTemperature call with an UNKNOWN module runs module detection, and the
 * detection callback calls it again. detectTemperature writes the read command and arms an 800 ms
 * timeout; unanswered commands are resent and then reported as failures. In auto mode each result
 * or failure schedules the next read. A non-null mMySerial means the port is open, and release
 * nulls it so a USB removal and reinsertion can restart detection.
 */
package com.zenretra.facesdk.temperature

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.handler.HandlerThreadHelper
import com.zenretra.facesdk.handler.defaultPost
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.other.usb.ESUsbManager
import com.zenretra.facesdk.other.usb.IESUsbListener
import com.zenretra.facesdk.temperature.bean.AutoCalibrationConfig
import com.zenretra.facesdk.temperature.bean.HandleTemperatureResult
import com.zenretra.facesdk.temperature.bean.TemperatureDetectConfig
import com.zenretra.facesdk.temperature.handle.CSTemperatureDataProcess
import com.zenretra.facesdk.temperature.handle.CompleteTemperatureDataProcess
import com.zenretra.facesdk.temperature.handle.GTTemperatureDataProcess
import com.zenretra.facesdk.temperature.handle.ITemperatureProcess
import com.zenretra.facesdk.temperature.handle.SimpleTemperatureDataProcess
import com.zenretra.facesdk.temperature.listener.ITemperatureResult
import com.zenretra.facesdk.temperature.module.TemperatureModule
import com.zenretra.facesdk.temperature.module.TemperatureModuleHelper
import com.zenretra.facesdk.utils.is90641
import com.zenretra.facesdk.utils.log.LoggerImpl
import com.zenretra.facesdk.utils.log.sysPrint

import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

import org.evlanex.serial.ISerialDataCallback
import org.evlanex.serial.MySerial

/**
 * 体温检测助手
 *
 * @property temperatureHelperConfig TemperatureDetectConfig
 * @property temperatureResultCallback ITemperatureResult
 */
class TemperatureHelper(
    var temperatureHelperConfig: TemperatureDetectConfig,
    var temperatureResultCallback: ITemperatureResult
) {

    companion object {
        const val TAG = "BodyTemperatureHelper"

        /**
         * 自动模式
         */
        const val DETECT_MODE_AUTO = 0

        /**
         * 手动模式
         */
        const val DETECT_MODE_MANUAL = 1

        /**
         * 完整解析模式
         */
        const val READ_MODE_COMPLETE = 0

        /**
         * 简易解析模式
         */
        const val READ_MODE_SIMPLE = 1

        /**
         * 体温读取失败
         */
        private const val BODY_TEMPERATURE_READ_FAILED = 0

        /**
         * 体温检测连续失败
         */
        const val BODY_TEMPERATURE_CONTINUOUS_READ_FAILED = 1

        /**
         * 读取体温超时 (毫秒)
         */
        private const val READ_BODY_TEMPERATURE_TIMEOUT: Long = 800

        /**
         * 最大重复次数
         */
        private const val MAX_REPEAT_COUNT = 5

        /**
         * 最大连续失败次数
         */
        private const val MAX_CONSECUTIVE_FAILURE_FAILING_COUNT = 5

        /**
         * Shared by every helper instance; this class only reads it, and while it stays UNKNOWN
         * startDetectTemperature runs module detection instead of opening the port.
         */
        internal var currentTemperatureModule: TemperatureModule = TemperatureModule.UNKNOWN

        /**
         * 获取当前的体温模块
         * 初始化前为 TemperatureModule.UNKNOWN
         * @return TemperatureModule
         */
        @JvmStatic
        fun getTemperatureModule(): TemperatureModule {
            return currentTemperatureModule
        }

        /**
         * Only builds the port and does not open it. The settings depend on is90641(): 460800 baud
         * with 392-byte frames, otherwise 115200 baud with 1544-byte frames.
         */
        @JvmStatic
        fun buildTemperatureSerial(serialPort: String, callback: ISerialDataCallback): MySerial {
            return MySerial.Builder().apply {
                setSerialPath(serialPort)
                setWriteDataInterval(400)
                setBaudRate(if (is90641()) 460800 else 115200)
                setRereadCount(2)
                setFrameDataLength(if (is90641()) 392 else 1544)
                setUseDeprecatedMethod(true)
                setCallback(callback)
            }.build()
        }
    }

    /**
     * Set by stopDetectionTemperature so that a module-detection result arriving later does not
     * open the port again.
     */
    private var isStopDetect: Boolean = false

    /**
     * Set only when the thermometer USB device is removed; reopen does nothing unless it is true,
     * so an insert event without a prior removal is ignored.
     */
    private var isRestart = false

    /** 重复次数 */
    private var mRepeatCount = AtomicInteger()

    /** 连续失败次数 */
    private val mConsecutiveFailureCount = AtomicInteger()

    /**
     * Non-null exactly between startDetectTemperature opening the port and release closing it;
     * startDetectTemperature uses it as its guard against opening twice.
     */
    private var mMySerial: MySerial? = null
    private var mESUsbListener: IESUsbListener? = null

    /** 最后一次刷新环境体温校准值时间 */
    private var mLastRefreshAmbientTemperatureTime = 0L

    /**
     * Assigned in startDetectTemperature, so detectTemperature (on non-90641 modules) and the
     * serial callback must not run before that call.
     */
    private lateinit var mTemperatureHandle: ITemperatureProcess

    /**
     * 自动模式，定时读体温
     */
    private val mReadAmbientTemperatureRunnable by lazy {
        // Skips the read while isIntervalTimePeriod reports the last refresh is still within
        // autoCorrectionInterval.
        Runnable {
            // 尚未刷新过，或不在自动校准间隔内时读取
            if (mLastRefreshAmbientTemperatureTime == 0L || !isIntervalTimePeriod(
                    mLastRefreshAmbientTemperatureTime,
                    temperatureHelperConfig.autoCalibrationConfig.autoCorrectionInterval
                )
            ) {
                detectTemperature()
                logInfo("读取环境温度", TAG)
            }
        }
    }

    /**
     * 读取体温超时处理
     * 800 ms 未收到数据则重试，达到最大重复次数后回调失败
     */
    private val mDetectTimeoutRunnable by lazy {
        // Each timeout below the limit increments mRepeatCount and resends. Example: timeouts 1–5
        // raise the count to 5, and the sixth unanswered command's timeout reports failure and
        // resets the count, roughly 6 × 800 ms = 4.8 s. The fifth such report in a row uses code 1
        // instead of 0 and resets that counter too.
        Runnable {
            logError("体温检测超时: $mRepeatCount  $mConsecutiveFailureCount")
            if (mRepeatCount.get() == MAX_REPEAT_COUNT) {
                mRepeatCount.set(0)
                if (mConsecutiveFailureCount.addAndGet(1) == MAX_CONSECUTIVE_FAILURE_FAILING_COUNT) {
                    // 连续失败达到上限
                    temperatureResultCallback.onFailure(BODY_TEMPERATURE_CONTINUOUS_READ_FAILED, "")
                    mConsecutiveFailureCount.set(0)
                } else {
                    temperatureResultCallback.onFailure(BODY_TEMPERATURE_READ_FAILED, "")
                }
                // Keeps auto-mode polling alive after a failure; in manual mode nothing runs until
                // the caller sends another read.
                if (temperatureHelperConfig.detectMode == DETECT_MODE_AUTO && !is90641()) {
                    detectAmbientTemperature()
                }
                return@Runnable
            }
            mRepeatCount.addAndGet(1)
            detectTemperature()
        }
    }

    /**
     * 重新开启检测模块
     */
    private val mReopenRunnable by lazy { Runnable { reopen() } }

    /**
     * Delivered by LocalBroadcastManager. After a 1 s delay it starts detection if a matching USB
     * device is attached; startDetectTemperature itself returns early if the port is already open.
     */
    private val mReopenUsbReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                Handler().postDelayed({
                    if (isExistUsbThermometer()) {
                        startDetectTemperature()
                    }
                }, 1000)
            }
        }
    }


    /**
     * 切换检测模式
     * @param detectMode Int
     */
    fun changeDetectMode(detectMode: Int) {
        // On 90641 modules the call is ignored and the stored mode stays unchanged.
        if (is90641()) return
        logInfo("changeDetectMode: $detectMode", TAG)
        temperatureHelperConfig.detectMode = detectMode
        when (detectMode) {
            DETECT_MODE_AUTO -> detectAmbientTemperature()
            DETECT_MODE_MANUAL -> {
                // Cancels only the pending auto read; a timeout retry that is already armed still
                // runs.
                defaultRemoveCallback(mReadAmbientTemperatureRunnable)
            }
        }
    }

    /**
     * 发送读取体温指令
     */
    fun detectTemperature() {
        // The timeout is armed even when mMySerial is null, so retries and failure reports still
        // occur without an open port. Removing before posting keeps at most one timeout pending.
        if (is90641()) return
        mMySerial?.writePort(mTemperatureHandle.getDetectTemperatureCMD())
        val handlerThreadHelper = HandlerThreadHelper.getInstance()
        handlerThreadHelper.removeCallback(mDetectTimeoutRunnable)
        handlerThreadHelper.postDelayed(READ_BODY_TEMPERATURE_TIMEOUT, mDetectTimeoutRunnable)
        logInfo("发送读取体温指令", TAG)
    }

    /**
     * 设置环境反射率
     * @param reflectivity Int
     */
    fun setReflectivity(reflectivity: Int) {
        // GT_14 modules get their own init command instead. The last byte is a checksum: 0xEA
        // equals 0xA5 + 0x45, so it is the low 8 bits of the sum of the three bytes before it.
        // Example: reflectivity 95 gives 95 + 234 = 329, and 329 and 0xff = 73 (0x49).
        if (currentTemperatureModule == TemperatureModule.MODULE_GT_14) return
        defaultPost {
            val sum = reflectivity + 0xEA
            val byte = sum and 0xff
            try {
                mMySerial?.writePort(
                    byteArrayOf(
                        0xA5.toByte(),
                        0x45.toByte(),
                        reflectivity.toByte(),
                        byte.toByte()
                    )
                )
                // Reached even when mMySerial is null and nothing was written.
                temperatureResultCallback.onReflectivityChange(reflectivity)
                logInfo(
                    "设置反射率 $reflectivity  sum: $byte string: ${byte.toString(16)}  sum: ${byte.toByte()}",
                    TAG
                )
            } catch (e: Exception) {
                e.printStackTrace()
                sysPrint(e)
            }
        }
    }

    /**
     * 开启体温检测
     * 一定要开启
     */
    fun startDetectTemperature() {
        // Detection reports back asynchronously through detectTemperatureModule, which calls this
        // method again.
        if (currentTemperatureModule == TemperatureModule.UNKNOWN) {
            this.isStopDetect = false
            detectTemperatureModule(temperatureHelperConfig.serialPort)
            return
        }

        if (mMySerial != null) {
            logInfo("串口已经初始化过了 ----------- ", TAG)
            return
        }

        // GT_14 and CS have their own parsers. The simple parser is used only when all of these
        // hold: read mode is simple, the module is MODULE_40_SIMPLE, thermal image saving is off
        // and the module is not 90641. Example: MODULE_40_SIMPLE in READ_MODE_SIMPLE with
        // isSaveThermalImageData true gets the complete parser.
        mTemperatureHandle = when {
            currentTemperatureModule == TemperatureModule.MODULE_GT_14 -> {
                GTTemperatureDataProcess(temperatureHelperConfig)
            }
            currentTemperatureModule == TemperatureModule.MODULE_CS -> {
                CSTemperatureDataProcess(temperatureHelperConfig)
            }
            temperatureHelperConfig.readMode == READ_MODE_COMPLETE ||
                    currentTemperatureModule != TemperatureModule.MODULE_40_SIMPLE ||
                    temperatureHelperConfig.isSaveThermalImageData ||
                    is90641() -> {
                // 完整模式、非简易模块、保存热成像数据或 90641 时走完整解析
                CompleteTemperatureDataProcess(temperatureHelperConfig)
            }
            else -> {
                SimpleTemperatureDataProcess(temperatureHelperConfig)
            }
        }

        val mySerial = buildTemperatureSerial(temperatureHelperConfig.serialPort, object : ISerialDataCallback {
            override fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {
                // A null buffer or a null parse result is dropped without cancelling the timeout,
                // so the retry logic still applies.
                data ?: return
                val readTemperatureResult = mTemperatureHandle.processTemperatureData(data, len)
                readTemperatureResult?.let { handleTemperatureData(it) }
            }
        })

        // Assigned before openPort so a repeated call during setup already hits the early return
        // above.
        mMySerial = mySerial
        if (currentTemperatureModule == TemperatureModule.MODULE_GT_14) {
            // Paired with temperatureReleaseGT in stopDetectionTemperature.
            ESSystem.instance().systemManager.temperatureInitGT()
        }

        mySerial.openPort()
        if (temperatureHelperConfig.detectMode == DETECT_MODE_AUTO && !is90641()) {
            // The first auto read is scheduled 1 s after opening instead of after the full
            // calibration interval.
            detectAmbientTemperature(1000)
        }

        if (currentTemperatureModule == TemperatureModule.MODULE_GT_14) {
            // For MODULE_GT_14 the when above assigned a GTTemperatureDataProcess, so the cast
            // matches the parser in use.
            mySerial.writePort((mTemperatureHandle as GTTemperatureDataProcess).getInitCMD())
        } else {
            setReflectivity(temperatureHelperConfig.reflectivity)
        }

        // Hot-plug handling is added only for ports whose path starts with /dev/ttyUSB.
        if (isUsbSerialPort()) {
            addUsbListener()
        }
        logInfo("体温检测串口: ${temperatureHelperConfig.serialPort} ", TAG)
    }

    /**
     * 停止体温检测
     */
    fun stopDetectionTemperature() {
        // Set before release so that a module-detection callback still in flight sees the stop and
        // does not restart.
        this.isStopDetect = true
        logInfo("停止检测", TAG)
        release()
        if (mESUsbListener != null) {
            ESUsbManager.instance().removeListener(mESUsbListener!!)
            mESUsbListener = null
        }
        // Undoes the registration made in addUsbListener.
        LocalBroadcastManager.getInstance(temperatureHelperConfig.context)
            .unregisterReceiver(mReopenUsbReceiver)

        if (currentTemperatureModule == TemperatureModule.MODULE_GT_14) {
            ESSystem.instance().systemManager.temperatureReleaseGT()
        }
    }


    /**
     * A parsed result clears both retry counters, so the failure counting restarts from zero. A
     * missing ambient temperature is reported as 0f.
     */
    private fun handleTemperatureData(handleTemperatureResult: HandleTemperatureResult) {
        // 读取完整体温，清理掉错误计数器
        mConsecutiveFailureCount.set(0)
        mRepeatCount.set(0)
        temperatureResultCallback.onTemperature(
            handleTemperatureResult.ambientTemperature ?: 0f,
            handleTemperatureResult.bodyTemperature
        )
        if (temperatureHelperConfig.isSaveThermalImageData && handleTemperatureResult.thermalImageData != null) {
            temperatureResultCallback.onThermalImageData(handleTemperatureResult.thermalImageData)
        }
        val needChange = temperatureHelperConfig.detectMode == DETECT_MODE_AUTO
        logInfo("体温基础数据 是否校准温度: $needChange 体温校准值: ${temperatureHelperConfig.correctionValue}", TAG)
        // In auto mode the parser derives a new reflectivity from the ambient reading; a null
        // answer leaves the current value unchanged.
        if (needChange && handleTemperatureResult.ambientTemperature != null) {
            val reflectivityByAmbient =
                mTemperatureHandle.getReflectivityByAmbient(handleTemperatureResult.ambientTemperature)
            reflectivityByAmbient?.let {
                setReflectivity(it)
            }
        }
        // Data arrived, so the pending timeout retry is cancelled before the next auto read is
        // scheduled.
        HandlerThreadHelper.getInstance().removeCallback(mDetectTimeoutRunnable)
        if (temperatureHelperConfig.detectMode == DETECT_MODE_AUTO && !is90641()) {
            detectAmbientTemperature()
        }
    }

    /**
     * Cancels all three delayed runnables, then closes and nulls the port so
     * startDetectTemperature can open it again. The USB listener and receiver are not touched
     * here; stopDetectionTemperature removes them.
     */
    internal fun release() {
        val handlerThreadHelper = HandlerThreadHelper.getInstance()
        handlerThreadHelper.removeCallback(mReadAmbientTemperatureRunnable)
        handlerThreadHelper.removeCallback(mDetectTimeoutRunnable)
        handlerThreadHelper.removeCallback(mReopenRunnable)
        mMySerial?.closePort()
        mMySerial = null
    }


    /**
     * 读取环境体温
     * @param delayMillis Long
     */
    private fun detectAmbientTemperature(delayMillis: Long = temperatureHelperConfig.autoCalibrationConfig.autoCorrectionInterval) {
        // Replaces any pending auto read. A delay of zero or less reads at once on the calling
        // thread; the default waits autoCorrectionInterval.
        val handlerThreadHelper = HandlerThreadHelper.getInstance()
        handlerThreadHelper.removeCallback(mReadAmbientTemperatureRunnable)
        if (delayMillis <= 0) detectTemperature() else handlerThreadHelper.postDelayed(
            delayMillis,
            mReadAmbientTemperatureRunnable
        )
    }

    /**
     * Error and info logging both go to LoggerImpl only when isDebug is on.
     */
    private fun logError(msg: String, tag: String? = null) {
        if (temperatureHelperConfig.isDebug) {
            LoggerImpl.getInstance().error(msg, tag)
        }
    }

    private fun logInfo(msg: String, tag: String? = null) {
        if (temperatureHelperConfig.isDebug) {
            LoggerImpl.getInstance().info(msg, tag)
        }
    }

    /**
     * 添加 usb 监听
     */
    private fun addUsbListener() {
        // Registers at most once; stopDetectionTemperature clears mESUsbListener so a later start
        // can register again.
        if (mESUsbListener != null) return
        mESUsbListener = getESUsbListener()
        ESUsbManager.instance().addListener(mESUsbListener!!)

        // usb 监听无法监听控制台输入，可以使用广播
        LocalBroadcastManager.getInstance(temperatureHelperConfig.context)
            .registerReceiver(mReopenUsbReceiver, IntentFilter("action_reopen_usb"))

        // Broadcasts right after registering, so the receiver fires once now and, 1 s later, finds
        // the port already open unless it was closed in between.
        thread {
            LocalBroadcastManager.getInstance(globalApplication())
                .sendBroadcast(Intent("action_reopen_usb"))
        }
    }

    private fun getESUsbListener(): IESUsbListener {
        return object : IESUsbListener {
            /**
             * Goes through reopen, which requires isRestart, so only a reinsertion after a removal
             * restarts detection.
             */
            override fun insertUsb(device: UsbDevice) {
                logInfo("usb insert  ----- isRemove: $isRestart $device", TAG)
                if (isThermometer(device)) {
                    reopen()
                }
            }

            /**
             * Closes the port at once and schedules a reopen in 10 s; reinserting the device
             * earlier runs reopen directly, which also cancels this delayed attempt.
             */
            override fun removeUsb(device: UsbDevice) {
                if (isThermometer(device)) {
                    isRestart = true
                    release()
                    // 延迟重新打开，内部判断是否存在体温模块
                    HandlerThreadHelper.getInstance()
                        .postDelayed(1000 * 10, mReopenRunnable)
                }
                logInfo("usb removeUsb  ----- $device", TAG)
            }
        }
    }

    /**
     * Matches a single fixed vendor/product ID pair; a null device never matches.
     */
    private fun isThermometer(device: UsbDevice?): Boolean {
        device ?: return false
        return device.vendorId == 6790 && device.productId == 29987
    }

    private fun reopen() {
        // Removing the delayed runnable first keeps the insert path and the 10 s retry from both
        // restarting detection.
        HandlerThreadHelper.getInstance().removeCallback(mReopenRunnable)
        if (isRestart && isExistUsbThermometer()) {
            isRestart = false
            startDetectTemperature()
        }
    }

    private fun isExistUsbThermometer(): Boolean {
        // Scans every currently attached USB device for the thermometer ID pair.
        val usbService =
            globalApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        logInfo("usb 设备: ${usbService.deviceList}")
        val values = usbService.deviceList.values
        values.forEach {
            if (isThermometer(it)) {
                return true
            }
        }
        return false
    }

    /**
     * 判断是不是 USB 串口
     * @return Boolean
     */
    fun isUsbSerialPort(): Boolean {
        // Decides by path prefix only, without checking the device itself.
        return temperatureHelperConfig.serialPort.startsWith("/dev/ttyUSB")
    }


    private fun detectTemperatureModule(serialPort: String) {
        // The detected module is only logged here; startDetectTemperature reads
        // currentTemperatureModule when it runs again.
        TemperatureModuleHelper().startDetectModuleInfo(
            serialPort,
            object : TemperatureModuleHelper.OnTemperatureModuleResult {
                override fun onResult(module: TemperatureModule) {
                    logInfo("测温模块检测完毕：$module")
                    if (!isStopDetect) startDetectTemperature()
                }
            })
    }

    /**
     * The config object is created once with context, reflectivity and serial port; each setter
     * changes that same object, and create hands it to the helper without copying it.
     */
    class Builder(
        private val context: Context,
        private val serialPort: String,
        private val reflectivity: Int
    ) {

        /**
         * Reflectivity passed here can be replaced later through setReflectivity.
         */
        private val temperatureHelperConfig = TemperatureDetectConfig(context, reflectivity, serialPort)


        /**
         * @param detectMode Int 检测模式
         * @return Builder
         * @see DETECT_MODE_AUTO
         * @see DETECT_MODE_MANUAL
         */
        fun setDetectMode(detectMode: Int) = apply { this.temperatureHelperConfig.detectMode = detectMode }

        /**
         * 体温补偿值
         * @param correctionValue Float
         * @return Builder
         */
        fun setCorrectionValue(correctionValue: Float) = apply {
            this.temperatureHelperConfig.correctionValue = correctionValue
        }

        /**
         * 环境温度校正值
         * @param ambientTemperatureCorrectionValue Float
         * @return Builder
         */
        fun setAmbientTemperatureCorrectionValue(ambientTemperatureCorrectionValue: Float) = apply {
            this.temperatureHelperConfig.ambientTemperatureCorrectionValue =
                ambientTemperatureCorrectionValue
        }


        /**
         * 是否每次读取体温保存热成像图像数据
         * @param isSaveThermalImageData Boolean
         * @return Builder
         */
        fun setSaveThermalImageData(isSaveThermalImageData: Boolean): Builder {
            temperatureHelperConfig.isSaveThermalImageData = isSaveThermalImageData
            return this
        }

        /**
         * 是否开启初筛
         * @param isPreliminaryScreening Boolean
         * @return Builder
         */
        fun setPreliminaryScreening(isPreliminaryScreening: Boolean): Builder {
            temperatureHelperConfig.isPreliminaryScreening = isPreliminaryScreening
            return this
        }


        /**
         * 体温自动校准配置
         * @param autoCalibrationConfig AutoCalibrationConfig
         * @return Builder
         */
        fun setAutoCalibrationConfig(autoCalibrationConfig: AutoCalibrationConfig): Builder {
            this.temperatureHelperConfig.autoCalibrationConfig = autoCalibrationConfig
            return this
        }

        /**
         * 设置手动模式下的基础反射率
         * @param reflectivity Int
         * @return Builder
         */
        fun setReflectivity(reflectivity: Int): Builder {
            // Overrides the reflectivity given to the Builder constructor. The helper sends it
            // once after opening the port, and auto mode may replace it later.
            temperatureHelperConfig.reflectivity = reflectivity
            return this
        }


        fun create(temperatureResultCallback: ITemperatureResult): TemperatureHelper {
            // Builds the helper without opening anything; startDetectTemperature must be called to
            // begin detection.
            return TemperatureHelper(temperatureHelperConfig, temperatureResultCallback)
        }
    }
}
