/*
 * Sends a fixed raw frame over the owner's serial manager and waits up to 500 ms for a reply. Only
 * a reply whose hex form matches exactly, compared in upper case, leads to the next steps. Those
 * steps remove the receive listener, mark the application selected, cancel pending timeout
 * callbacks, report success and connect the socket. Any other reply does nothing.
 */
package card.reader.usb

import card.reader.socket.CardSocketHolder
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import java.util.Locale

/**
 * 选择应用任务
 */
class SelectAppTask(private val owner: UsbCardReader) : Runnable{
    override fun run() {
        // 选择应用成功时应答为 AA03169000
        val target = "aa0d1600a4040c07a0000002471001"
        var returnBytes = owner.serialManager.sendWithReturn(BytesUtils.hexStringToBytes(target), 500)
        val strs = BytesUtils.bytesToHexString(returnBytes)
        if (strs.uppercase(Locale.ROOT) == "AA03169000") {
            owner.serialManager.setOnReceiveDataListener(null)
            owner.appSelected = true
            owner.timeoutHandler.removeCallbacksAndMessages(null)
            owner.updateStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
            CardSocketHolder.CardSocketClient.connect(owner)
        }
    }
}
