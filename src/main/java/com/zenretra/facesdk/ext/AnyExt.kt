/*
 * Small helpers: safe casting, a time-window check against the wall clock, a main-thread test, and
 * try wrappers that catch Exception and either print it or hand it to a callback.
 */
package com.zenretra.facesdk.ext

import android.os.Looper
import com.zenretra.facesdk.utils.log.sysPrint
import kotlin.math.abs

/**
 * 转换为指定类型，类型不符时返回 null
 */
inline fun <reified T> Any.cast(): T? {
    return this as? T
}

/**
 * 是否在判断的间隔时间段内效验
 * @param intervalTime 检测时间间隔
 * @return Boolean true 通过，false 未通过
 */
fun isIntervalTimePeriod(
    lastVerificationTime: Long,
    intervalTime: Long = 10 * 1000L
): Boolean {
    // abs makes the check two-sided: with the 10000 ms default, a last time 4000 ms before or
    // after now both return true.
    val curTime = System.currentTimeMillis()
    // 更新的间隔小于结束时间的间隔
    return abs(curTime - lastVerificationTime) < intervalTime
}

/**
 * 是否在判断的间隔时间段内效验，以接收者为上次时间
 */
@JvmName("isIntervalTimePeriodSince")
fun Long.isIntervalTimePeriod(intervalTime: Long = 10 * 1000L): Boolean =
    isIntervalTimePeriod(this, intervalTime)

/**
 * 是否是主线程
 *
 * @return Boolean true 是，false 否
 */
fun isMainThread(): Boolean {
    return Looper.getMainLooper() == Looper.myLooper()
}

fun ktTry(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        e.printStackTrace()

        sysPrint(e)
    }
}

fun ktTry(block: () -> Unit, catchCallback: (e: Exception) -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        catchCallback(e)
    }
}
