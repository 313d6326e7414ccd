package com.dalsalia.ui.components

/**
 * Main-thread signal that ad spots subscribe to. Adding, removing and firing
 * listeners are all posted to the main looper, so the list is only touched there.
 */
object AdRefreshSignal {
    private val listeners = mutableListOf<() -> Unit>()
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    fun addListener(listener: () -> Unit) {
        handler.post { listeners.add(listener) }
    }

    fun removeListener(listener: () -> Unit) {
        // Removal matches by equality, which for lambdas is identity, so pass the same instance
        // that was added.
        handler.post { listeners.remove(listener) }
    }

    fun fire() {
        handler.post { listeners.toList().forEach { it() } }
    }
}
