/*
 * Runs Runnables on one background HandlerThread, either a private instance or a lazily created
 * shared one from getInstance. init starts the thread and binds handler to its looper. An uncaught
 * exception on that thread calls init again, so later posts land on a fresh thread. The top-level
 * helpers ignore their receiver or token and always use the shared instance.
 */
package com.zenretra.facesdk.handler

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.Executor

class HandlerThreadHelper(private val threadName: String = "RL-HandlerThread") :
    Executor {

    /**
     * Reassigned on every init call, so a Handler kept from earlier still targets the old thread.
     */
    lateinit var handler: Handler
    private lateinit var mHandlerThread: HandlerThread
    private val mCrashHandle =
        Thread.UncaughtExceptionHandler { _, e ->
            e.printStackTrace()
            // Work still queued on the old looper stays there and is not moved to the new thread.
            init()
        }

    init {
        init()
    }

    private fun init() {
        mHandlerThread = HandlerThread(threadName)
        mHandlerThread.uncaughtExceptionHandler = mCrashHandle
        mHandlerThread.start()
        handler = Handler(mHandlerThread.looper)
    }

    fun removeCallback(runnable: Runnable?) {
        if (runnable == null) return
        handler.removeCallbacks(runnable)
    }

    override fun execute(command: Runnable?) {
        if (command == null) return
        handler.post(command)
    }

    /**
     * Takes the delay first, unlike Handler.postDelayed; a null runnable is ignored.
     */
    fun postDelayed(delayMillis: Long, runnable: Runnable?) {
        runnable?.let { handler.postDelayed(runnable, delayMillis) }
    }

    /**
     * Drops every pending callback and message before quitting the thread's looper.
     */
    fun release() {
        //释放线程
        handler.removeCallbacksAndMessages(null)
        mHandlerThread.quit()
    }

    companion object {

        @Volatile
        private var INSTANCE: HandlerThreadHelper? = null

        @JvmStatic
        fun getInstance(): HandlerThreadHelper {
            // The volatile read skips the lock once set, and the second check inside synchronized
            // stops two threads creating separate instances.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: HandlerThreadHelper().also { INSTANCE = it }
            }
        }
    }
}

/**
 * The receiver is not used; any object posts onto the shared instance's thread.
 */
fun Any.defaultPostDelayed(delayMillis: Long, runnable: Runnable?) {
    HandlerThreadHelper.getInstance().postDelayed(delayMillis, runnable)
}

/**
 * The token groups a caller's runnables; these forms post on the shared instance like the ones
 * without it.
 */
@JvmName("defaultPostDelayedFor")
fun defaultPostDelayed(token: Any, delayMillis: Long, runnable: Runnable?) {
    token.defaultPostDelayed(delayMillis, runnable)
}

@JvmName("defaultRemoveCallbackFor")
fun defaultRemoveCallback(token: Any, runnable: Runnable?) {
    token.defaultRemoveCallback(runnable)
}

fun Any.defaultRemoveCallback(runnable: Runnable?) {
    HandlerThreadHelper.getInstance().removeCallback(runnable)
}

fun Any.defaultRemoveCallback(vararg runnable: Runnable) {
    runnable.forEach {
        HandlerThreadHelper.getInstance().removeCallback(it)
    }
}

fun Any.defaultPost(runnable: Runnable?) {
    HandlerThreadHelper.getInstance().execute(runnable)
}
