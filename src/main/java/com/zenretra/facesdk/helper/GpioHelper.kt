/*
 * Singleton front for board GPIO: door relay, pass/fail and white LEDs, an infrared light and pin
 * listeners. LED changes are mirrored to an optional ledDockingStation. Most writes are wrapped in
 * SafeRunnable and passed to mainSafeCheck. The alert is a loop of two lazy runnables that turn
 * red on and off every 150 ms through defaultPostDelayed while isAlert is true. showAlert starts
 * the loop, and ledDismiss stops it by clearing the flag and removing both pending runnables.
 */
package com.zenretra.facesdk.helper

import com.zenretra.face.basesystem.gpio.IGPIOListener
import com.zenretra.face.system.ESSystem
import com.zenretra.facesdk.FaceSdkApplication.Companion.GPIO
import com.zenretra.facesdk.handler.SafeRunnable
import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.handler.mainSafeCheck
import com.zenretra.facesdk.helper.led.ILed
import com.zenretra.facesdk.utils.ESFaceUtils
import com.zenretra.facesdk.utils.isOnlyWitheLED
import java.util.concurrent.atomic.AtomicBoolean

class GpioHelper {
    companion object {
        const val INFRARED_LIGHT_INDEX = 5

        const val GPIO_TYPE_PTT = 0

        const val ACTIVE_HIGH = 1
        const val ACTIVE_LOW = 0

        const val LIGHTING_TYPE_DEFAULT = 0
        const val LIGHTING_TYPE_MONOCHROME = 1
        const val LIGHTING_TYPE_TRICOLOR = 2
        const val LIGHTING_TYPE_TRICOLOR_2 = 3

        const val USB_PORT = 91
        const val USB_INDEX = 4
        const val USB_GP_IOC10_INDEX = 6
        const val USB_GP_IOC12_INDEX = 7

        @Volatile
        private var INSTANCE: GpioHelper? = null

        @JvmStatic
        fun getInstance(): GpioHelper {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // The second read inside synchronized stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE
                if (instance == null) {
                    val newInstance = GpioHelper()
                    INSTANCE = newInstance
                    newInstance
                } else {
                    instance
                }
            }
        }
    }

    /**
     * Each alert runnable checks this flag before acting and rescheduling, so clearing it ends the
     * blink even when a step is already queued.
     */
    private val isAlert = AtomicBoolean(false)

    /**
     * 是否有模块化载板，没有则为空
     */
    var ledDockingStation: ILed? = null

    fun setValue(portIndex: Int, value: Int) {
        mainSafeCheck(SafeRunnable {
            GPIO.setValue(portIndex, value)
        })
    }

    fun openDoor() {
        mainSafeCheck(SafeRunnable {
            GPIO.setRelayStatus(true)
        })
    }

    fun closeDoor() {
        mainSafeCheck(SafeRunnable {
            GPIO.setRelayStatus(false)
        })
    }

    fun setPassStatus(pass:Boolean){
        if (pass){
            ledDockingStation?.openGreen()
        }else{
            ledDockingStation?.openRed()
        }
        // White-only boards drive the relay and LEDs one by one, so pass opens the relay with
        // green on. Other boards use the GPIO pass call and switch the white LED off.
        if (isOnlyWitheLED()){
            mainSafeCheck(SafeRunnable {
                val gpio = GPIO
                if (pass){
                    gpio.setRelayStatus(true)
                    gpio.setGreenLEDStatus(true)
                    gpio.setRedLEDStatus(false)
                }else{
                    gpio.setRelayStatus(false)
                    gpio.setRedLEDStatus(true)
                    gpio.setGreenLEDStatus(false)
                }
            })

        }else{
            mainSafeCheck(SafeRunnable {
                GPIO.setPassStatus(pass)
                GPIO.setWhiteLEDStatus(false)
            })
        }
    }

    fun ledDismiss(isOpenWhiteLed: Boolean){
        ledDismiss(isOpenWhiteLed,true)
    }

    /**
     * The flag is cleared before the pending runnables are removed. isCloseDoor true calls
     * setNormalStatus, while false turns only red and green off.
     */
    fun ledDismiss(isOpenWhiteLed: Boolean,isCloseDoor: Boolean) {
        isAlert.set(false)
        defaultRemoveCallback(this, mAlertCloseLEDRunnable)
        defaultRemoveCallback(this, mAlertRedLEDRunnable)
        mainSafeCheck(SafeRunnable {
            if (isCloseDoor){
                GPIO.setNormalStatus()
            }else{
                GPIO.setRedLEDStatus(false)
                GPIO.setGreenLEDStatus(false)
            }
            GPIO.setWhiteLEDStatus(isOpenWhiteLed)
        })
        ledDockingStation?.closeLED(isOpenWhiteLed)
    }

    /**
     * The white LED state that the alert's off phase restores on boards that are not white-only.
     */
    private var alertWhiteLEDOpen = false

    fun showAlert(isOpenWhiteLed: Boolean) {
        isAlert.set(true)
        alertWhiteLEDOpen = isOpenWhiteLed
        // The first red step runs on the caller's thread; later steps come from the posted
        // runnables.
        mAlertRedLEDRunnable.run()
    }

    fun setWhiteLedStatus(isOpen:Boolean) {
        mainSafeCheck(SafeRunnable {
            GPIO.setWhiteLEDStatus(isOpen)
        })
        ledDockingStation?.changeWhiteLEDStatus(isOpen)
    }

    fun setInfraredLightStatus(isOpen: Boolean){
        mainSafeCheck(SafeRunnable {
            // Only isSamsung6818 devices drive pin INFRARED_LIGHT_INDEX; on other devices the call
            // does nothing.
            if (ESFaceUtils.isSamsung6818()){
                GPIO.setValue(INFRARED_LIGHT_INDEX, if (isOpen) 1 else 0)
            }
        })
    }

    /**
     * Goes straight to ESSystem's GPIO on the caller's thread instead of through mainSafeCheck.
     */
    fun startGpioListening(gpioId: Int, listener: IGPIOListener){
        ESSystem.instance().GPIO.startListening(gpioId,listener)
    }
    fun stopGpioListening(gpioId: Int){
        ESSystem.instance().GPIO.stopListening(gpioId)
    }

    fun getGpioId(type: Int): Int {
        // PTT maps to 101 on isRK3566C devices and to 102 otherwise; any other type gives -1.
        return if (type == GPIO_TYPE_PTT) {
            if (ESFaceUtils.isRK3566C()) return 101
            return 102
        } else {
            -1
        }
    }

    private fun showRedLED() {
        mainSafeCheck(SafeRunnable {
            GPIO.setRedLEDStatus(true)
            GPIO.setWhiteLEDStatus(false)
        })
        ledDockingStation?.openRed()
    }

    private fun closeLED(isOpenWhiteLed: Boolean) {
        mainSafeCheck(SafeRunnable {
            GPIO.setRedLEDStatus(false)
            GPIO.setWhiteLEDStatus(isOpenWhiteLed)
        })
        ledDockingStation?.closeLED(isOpenWhiteLed)
    }

    /**
     * Off phase: white-only boards call setNormalStatus and turn white off, and other boards turn
     * red off and restore alertWhiteLEDOpen. It then queues the red phase 150 ms later, so one
     * blink cycle takes 300 ms.
     */
    private val mAlertCloseLEDRunnable: Runnable by lazy {
        SafeRunnable {
            if (isAlert.get()) {
                if (isOnlyWitheLED()) {
                    mainSafeCheck(SafeRunnable {
                        GPIO.setNormalStatus()
                        GPIO.setWhiteLEDStatus(false)
                    })
                    ledDockingStation?.closeLED(false)
                } else {
                    closeLED(alertWhiteLEDOpen)
                }
                defaultPostDelayed(
                    this,
                    150,
                    mAlertRedLEDRunnable
                )
            }
        }
    }
    /**
     * Red phase: white-only boards show the fail state with setPassStatus(false) and turn white
     * on, and other boards light red. lazy lets the two runnables refer to each other, since each
     * reference is resolved only when the runnable runs.
     */
    private val mAlertRedLEDRunnable: SafeRunnable by lazy {
        SafeRunnable {
            if (isAlert.get()) {
                if (isOnlyWitheLED()) {
                    setPassStatus(false)
                    setWhiteLedStatus(true)
                } else {
                    showRedLED()
                }
                defaultPostDelayed(
                    this,
                    150,
                    mAlertCloseLEDRunnable
                )
            }
        }
    }
}
