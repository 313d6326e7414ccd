/*
 * Drives a device's relay, red, green and white LEDs, backlight and USB power through the GPIO
 * manager held by ESSystem, and keeps value listeners per pin. Each setter turns its boolean into
 * 1 or 0 and writes it to the pin that getGPIO returns, and it does nothing when no pin comes
 * back. init picks the relay pin for the board and then calls recycler to reset the outputs.
 * startListening and stopListening share one pin map and are synchronized on this object.
 */
package com.zenretra.face.system.gpio

import android.util.Log
import android.util.SparseArray
import com.mellavex.QZGpio
import com.zenretra.face.basesystem.gpio.IGPIO
import com.zenretra.face.basesystem.gpio.IGPIOListener
import com.zenretra.face.system.ESSystem
import com.zenretra.face.system.utils.RKUtils
import java.io.DataOutputStream
import java.io.IOException

@Suppress("DEPRECATION")
object RKGPIO : IGPIO {

    /**
     * Holds one QZGpio per listened pin id. Only the two synchronized methods touch it, so each
     * pin has at most one listener.
     */
    private val mGPIOListeners by lazy { SparseArray<QZGpio>() }
    /**
     * Checked once, on first use. On this board the backlight level is inverted, and recycler
     * turns the backlight on.
     */
    private val is3128 by lazy { RKUtils.isRK3128() }

    /**
     * Relay pin used by calls made before init. init may replace it for some boards.
     */
    private var relayIO = 163

    /**
     * The relay pin is chosen before recycler runs, so the reset drives the pin for this board.
     */
    fun init() {
        if (RKUtils.isK28RK3288()) {
            relayIO = 106
        } else if (RKUtils.isRK3568Large()) {
            relayIO = 101
        }
        recycler()
    }

    fun recycler() {
        setRelayStatus(false)
        setRedLEDStatus(false)
        setGreenLEDStatus(false)
        setWhiteLEDStatus(false)
        if (is3128) {
            setBacklightStatusRK(true)
        }
    }

    /**
     * A pass turns the relay and green on and red off. A fail turns the relay and green off and
     * red on.
     */
    override fun setPassStatus(isPass: Boolean) {
        setRelayStatus(isPass)
        setGreenLEDStatus(isPass)
        setRedLEDStatus(!isPass)
    }

    override fun setNormalStatus() {
        setRelayStatus(false)
        setGreenLEDStatus(false)
        setRedLEDStatus(false)
    }

    override fun setWhiteLEDStatus(isOpen: Boolean) {
        getGPIO(167)?.value = getValueByStatus(isOpen)
    }

    override fun setRedLEDStatus(isOpen: Boolean) {
        getGPIO(166)?.value = getValueByStatus(isOpen)
    }

    override fun setGreenLEDStatus(isOpen: Boolean) {
        getGPIO(168)?.value = getValueByStatus(isOpen)
    }

    override fun setRelayStatus(isOpen: Boolean) {
        getGPIO(relayIO)?.value = getValueByStatus(isOpen)
    }

    override fun setValue(index: Int, value: Int) {
        getGPIO(index)?.value = value
    }

    /**
     * Returns -1 when the manager gives no GPIO for the index.
     */
    override fun getValue(index: Int) = getGPIO(index)?.value ?: -1

    /**
     * The pin is looked up on every call. A null result makes the callers' writes do nothing.
     */
    private fun getGPIO(id:Int) = ESSystem.instance().qZhengGPIOManager.getGPIO(id)

    override fun setBacklightStatusRK(isEnable: Boolean) {
        val modifyDate = RKUtils.getSystemVersionModifyDate()
        Log.d("设备版本", "版本日期 $modifyDate")
        // On RK3128 the level is inverted, so enabling writes 0.
        val status = if (is3128) {
            !isEnable
        } else {
            isEnable
        }
        if (RKUtils.isRK3568() ||
            RKUtils.isRK3566()
        ) {
            //rkk56 2024.09.24之前
            if (RKUtils.isRKK56() && modifyDate < 20240924L) {
                if (isEnable) {
                    writeBacklightStatus(1)
                } else {
                    writeBacklightStatus(0)
                }
            } else {
                getGPIO(161)?.value = getValueByStatus(status)
            }
        } else {
            getGPIO(162)?.value = getValueByStatus(status)
        }
    }

    override fun setUsbPowerStatusRK(isHigh: Boolean) {
        getGPIO(170)?.value = getValueByStatus(isHigh)
    }

    /**
     * A second call for a pin already listened to returns at once, so the first listener stays and
     * the new one is never called.
     */
    @Synchronized
    override fun startListening(gpioId: Int, listener: IGPIOListener) {
        var gpio = mGPIOListeners[gpioId]
        if (gpio != null) {
            return
        }
        gpio = QZGpio(ESSystem.instance().qZhengGPIOManager, gpioId)
        mGPIOListeners.put(gpioId, gpio)
        gpio.startListening { value ->
            listener.onNewValue(value)
        }
    }

    @Synchronized
    override fun stopListening(gpioId: Int) {
        // Ids that are not being listened to are ignored.
        val gpio = mGPIOListeners[gpioId] ?: return
        gpio.stopListening()
        mGPIOListeners.remove(gpioId)
    }

    /**
     * Sends an echo command and then exit to a root shell, and waits for the shell to end. IO and
     * interrupt errors are printed, not thrown.
     */
    fun writeBacklightStatus(status: Int) {
        var process: Process? = null
        try {
            val cmd = "echo $status > /sys/class/backlight/backlight/bl_enable"
            process = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(process.outputStream)
            os.writeBytes(cmd + "\n")
            os.flush()
            os.writeBytes("exit\n")
            os.flush()
            process.waitFor()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } finally {
            // destroy also closes the shell's three streams.
            process?.destroy()
        }
    }

    private fun getValueByStatus(isOpen: Boolean) = if (isOpen) 1 else 0

}
