package com.zenretra.facesdk.handler

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * The main looper's handler. A token groups posted runnables so that posting again with the same
 * token replaces what is still pending.
 */
class MainHandler private constructor() : Handler(Looper.getMainLooper()) {

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        postDelayed(runnable, delayMillis)
    }

    companion object {
        private val INSTANCE by lazy { MainHandler() }

        @JvmStatic
        fun instance(): MainHandler = INSTANCE
    }
}

fun mainSafePost(runnable: SafeRunnable) {
    MainHandler.instance().post(runnable)
}

fun mainSafePost(token: Any, runnable: SafeRunnable) {
    mainSafeDelayed(token, 0L, runnable)
}

fun mainSafeDelayed(delayMillis: Long, runnable: SafeRunnable) {
    MainHandler.instance().postDelayed(runnable, delayMillis)
}

fun mainSafeDelayed(token: Any, delayMillis: Long, runnable: SafeRunnable) {
    val handler = MainHandler.instance()
    handler.removeCallbacksAndMessages(token)
    handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis)
}

fun mainSafeDelayed(token: Any, delayMillis: Int, runnable: SafeRunnable) =
    mainSafeDelayed(token, delayMillis.toLong(), runnable)

/**
 * Runs at once when called on the main thread, otherwise posts to it.
 */
fun mainSafeCheck(runnable: SafeRunnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainSafePost(runnable)
}
