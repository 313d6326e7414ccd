/*
 * Reads a card's UID, either from bytes 3 to 10 of an already received response or by sending the
 * read-UUID command over the shared serial channel, then moves the session through its status
 * updates. When local caching is on and the cached card data matches the UID, the read finishes at
 * once. Otherwise the cached data is dropped and the socket client is connected, up to a retry
 * limit. Every failure or success path either restarts the session or, for a one-shot session,
 * marks it stopped.
 */
package apdu.tables

import android.os.SystemClock
import card.reader.socket.CardSocketHolder
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

class ReadCardTask(private val session: CardSocketReader, private val response: ByteArray?) : Runnable {

    override fun run() {
        try {
            var uuidByte: ByteArray? = null
            if (response != null) {
                // A response shorter than 11 bytes makes copyOfRange throw, which lands in the
                // catch block below.
                uuidByte = response.copyOfRange(3, 11)
                session.extraData = response.copyOfRange(11, response.size)
                // An all-zero tail is treated as no extra data.
                if (BytesUtils.isByteArrayAllZero(session.extraData)) session.extraData =
                    byteArrayOf()
            } else {
                val channel = SerialApduChannel.initApdu
                val uuidRes = channel.sendAndParse(NFcCmd.CMD_READ_UUID)
                uuidByte = uuidRes.second
                session.extraData = byteArrayOf()
            }
            // Any length other than exactly 8 bytes, including a null payload from a failed serial
            // read, counts as a failed find.
            if (uuidByte != null && uuidByte.size == 8) {
                val uuid = BytesUtils.bytesToHexString(uuidByte)
                session.setUid(uuid)
                Constant.count = 0L
                LogUtils.i("readcard", "寻卡成功UID：" + session.uid)
                session.startTime = SystemClock.elapsedRealtime()
                session.updateStatus(
                    StatusCode.FIND_CARD_SUCCESS.code,
                    StatusCode.FIND_CARD_SUCCESS.msg
                )
                session.updateStatus(StatusCode.READCARD_START.code, "读卡中...")
                val isCurrent = Constant.isOpenLocalCache &&
                        session.cardData?.uuid == session.uid
                if (!isCurrent) {
                    session.cardData = null
                    // Each unmatched read that reaches the socket raises retryCount by one. With
                    // the count at 3 the connect still happens and the count becomes 4, so the
                    // next unmatched read fails here.
                    if (session.retryCount > 3) {
                        LogUtils.i("readcard", "任务失败")
                        session.updateStatus(
                            StatusCode.READCARD_FAILE.code,
                            "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                        )
                        if (!session.oneShot) {
                            session.restart()
                        }else session.stopped = true
                        return
                    }
                    session.retryCount++
                    LogUtils.i("readcard", "socket开启")
                    CardSocketHolder.CardSocketClient.connect(session)
                    // Ends here without reporting success; the success steps below run only when
                    // the cached data matches.
                    return
                }
            } else {
                session.updateStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                // This path restarts even a one-shot session, unlike the other failure paths.
                session.restart()
                return
            }
            if (Constant.OPEN_VOICE) {
            }
            session.endTime = SystemClock.elapsedRealtime()
            session.cardData?.distime = SystemClock.elapsedRealtime() - session.startTime
            session.updateStatus(StatusCode.READCARD_SUCCESS.code, "解码完成")
            session.handler.sendEmptyMessage(1001)
            if (!session.oneShot) session.restart() else session.stopped = true
        } catch (e: Exception) {
            session.updateStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
            LogUtils.e("readcard", "未知异常" + e.message)
            if (!session.oneShot) session.restart() else session.stopped = true
        }
    }
}
