/*
 * Counts network errors and, on every third, checks connectivity and then pings a fixed host on a
 * new thread. The optional callback runs on that thread only when the ping returns a result.
 * resetNetworkErrorState clears the count.
 */
package com.zenretra.facesdk.helper

import com.zenretra.facesdk.ext.isIntervalTimePeriod
import com.zenretra.facesdk.globalApplication
import com.zenretra.facesdk.utils.PingUtil
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.concurrent.thread

object EidStateHelper {
    private var mLastCheckNetworkTime = 0L

    private var networkErrorStateCount = 0

    fun resetNetworkErrorState(){
        networkErrorStateCount = 0
    }

    /**
     * 检查是否为设备网络原因
     */
    fun networkErrorState(networkAvailableCallback:(()->Unit)? = null) {
        // Pre-increment means counts 1 and 2 return here and count 3 goes on. A later call goes on
        // as well when an earlier one returned below without resetting.
        if (++networkErrorStateCount < 3) return
        // While isIntervalTimePeriod holds for the last probe time and 60 000 ms, return and leave
        // the count as it is. Each further call then tries again.
        if (mLastCheckNetworkTime > 0 && isIntervalTimePeriod(
                mLastCheckNetworkTime,
                60 * 1000L
            )
        ) return
        if (!PingUtil.isConnected(globalApplication())) {
            sysPrint("EidStateHelper:Network unavailable")
            networkErrorStateCount = 0
            return
        }
        networkErrorStateCount = 0
        mLastCheckNetworkTime = System.currentTimeMillis()
        sysPrint("EidStateHelper:Prepare to check the network")
        thread {
            try {
                val result = PingUtil.ping("www.baidu.com")
                if (result == null) {
                    sysPrint("EidStateHelper:ping timeout")
                    return@thread
                }
                sysPrint("EidStateHelper:ping result $result")
                networkAvailableCallback?.invoke()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
