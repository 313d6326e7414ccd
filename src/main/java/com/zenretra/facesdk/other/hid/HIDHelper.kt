/*
 * Turns keyboard-style key events from a scanner or card reader into text. Shift state is tracked
 * across events, and each key-down maps to a character that is appended to a buffer. The buffer
 * goes to the listener either on Enter or once 200 ms pass without another key-down. The timeout
 * runnable is rescheduled on every key-down, so each result arrives 200 ms after the last key
 * unless Enter ends it sooner.
 */
package com.zenretra.facesdk.other.hid

import android.hardware.usb.UsbDevice
import android.view.KeyEvent

import com.zenretra.facesdk.handler.defaultPostDelayed
import com.zenretra.facesdk.handler.defaultRemoveCallback
import com.zenretra.facesdk.utils.log.logInfo
import com.zenretra.facesdk.utils.log.sysPrint

/**
 *
 * 【特别注意】：该辅助类因为要处理根据输出的结果回调出去，该结果需延迟，超过200ms如果没有输出键值就进行完成操作，故该操作会导致输出和回调结果存在
 *               延迟
 */
class HIDHelper(private var mListener: IHIDResultListener?): IHID {

    /**
     * Holds the characters of the scan in progress; it is emptied after every completion, whether
     * or not a listener remains.
     */
    private val mResult = StringBuilder()

    private val mScanCompleteRunnable by lazy {
        Runnable {
            logInfo("扫码抢换行 输出超时")
            scanComplete()
        }
    }
    //是否已大写
    private var mCaps = false
    //第一次输出的时间
    private var mFirstTime = 0L

    /**
     * Consumes every event by always returning true, but only key-downs add characters; for
     * example, Shift down and then A down yields 'A'.
     */
    fun analysisKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode

        // Runs before the action check so that a shift key-up still clears mCaps.
        checkLetterStatus(event)

        if(event.action == KeyEvent.ACTION_DOWN){
            val c = getInputCode(mCaps, event.keyCode)
            // Zero marks a key with no mapping, such as Enter or Shift, which adds nothing to the
            // buffer.
            if(c.toInt() != 0){
                if(mResult.isEmpty()){
                    mFirstTime = System.currentTimeMillis()
                }
                mResult.append(c)
            }
        }else{
            return true
        }

        if(keyCode == KeyEvent.KEYCODE_ENTER){
            logInfo("扫码抢换行")
            defaultRemoveCallback(this, mScanCompleteRunnable)
            scanComplete()
            return true
        }else{
            // Any other key-down, mapped or not, restarts the 200 ms window.
            defaultRemoveCallback(this, mScanCompleteRunnable)
            defaultPostDelayed(this, SCAN_COMPLETE_TIME, mScanCompleteRunnable)
        }

        return true
    }

    /**
     * After release the listener is null, so the buffer is simply discarded; an Enter with nothing
     * buffered delivers an empty string.
     */
    private fun scanComplete(){
        if(mListener != null){
            sysPrint("HIDHelper time consuming -------  ${System.currentTimeMillis() - mFirstTime}")
            mListener!!.onCompleteData(mResult.toString())
        }
        mResult.delete(0, mResult.length)
    }

    private fun checkLetterStatus(event: KeyEvent){
        val keyCode = event.keyCode
        if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT ||
            keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT){
            mCaps = event.action == KeyEvent.ACTION_DOWN
        }
    }

    private fun getInputCode(caps: Boolean, keyCode: Int): Char {
        // Letters rely on KEYCODE_A..KEYCODE_Z being consecutive: KEYCODE_C is KEYCODE_A + 2,
        // which gives 'c', or 'C' while shift is held.
        return if(keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z){
            (if(caps) 'A' else 'a') + (keyCode - KeyEvent.KEYCODE_A)
        }else{
            keyValue(caps, keyCode)
        }
    }

    override fun release() {
        mListener = null
    }


    companion object{
        private const val SCAN_COMPLETE_TIME = 200L

        /**
         * Matches one fixed pair of product and vendor ids; a null device gives false.
         */
        fun isHidReadCardDevice(device: UsbDevice?): Boolean {
            if(device == null){
                return false
            }
            if(device.productId == 53 &&
                device.vendorId == 65535){
                return true
            }
            return false
        }
    }
}

/**
 * Shifted digits and punctuation give the symbol on the same key, numpad minus and plus ignore
 * shift, and any other key code returns a zero char.
 */
private fun keyValue(caps: Boolean, keyCode: Int) = when(keyCode){
    KeyEvent.KEYCODE_0 -> (if(caps) ')' else '0')
    KeyEvent.KEYCODE_1 -> (if(caps) '!' else '1')
    KeyEvent.KEYCODE_2 -> (if(caps) '@' else '2')
    KeyEvent.KEYCODE_3 -> (if(caps) '#' else '3')
    KeyEvent.KEYCODE_4 -> (if(caps) '$' else '4')
    KeyEvent.KEYCODE_5 -> (if(caps) '%' else '5')
    KeyEvent.KEYCODE_6 -> (if(caps) '^' else '6')
    KeyEvent.KEYCODE_7 -> (if(caps) '&' else '7')
    KeyEvent.KEYCODE_8 -> (if(caps) '*' else '8')
    KeyEvent.KEYCODE_9 -> (if(caps) '(' else '9')
    KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> '-'
    KeyEvent.KEYCODE_NUMPAD_ADD -> '+'
    KeyEvent.KEYCODE_GRAVE -> (if(caps) '~' else '`')
    KeyEvent.KEYCODE_MINUS -> (if(caps) '_' else '-')
    KeyEvent.KEYCODE_EQUALS -> (if(caps) '+' else '=')
    KeyEvent.KEYCODE_LEFT_BRACKET -> (if(caps) '{' else '[')
    KeyEvent.KEYCODE_RIGHT_BRACKET -> (if(caps) '}' else ']')
    KeyEvent.KEYCODE_BACKSLASH -> (if(caps) '|' else '\\')
    KeyEvent.KEYCODE_SEMICOLON -> (if(caps)  ':' else ';')
    KeyEvent.KEYCODE_APOSTROPHE -> (if(caps) '"' else '\'')
    KeyEvent.KEYCODE_COMMA -> (if(caps) '<' else ',')
    KeyEvent.KEYCODE_PERIOD -> (if(caps) '>' else '.')
    KeyEvent.KEYCODE_SLASH -> (if(caps) '?' else '/')
    else -> 0.toChar()
}
