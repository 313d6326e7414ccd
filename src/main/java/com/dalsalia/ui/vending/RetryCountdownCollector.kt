/*
 * Runs a ten-second retry countdown each time a value arrives, and stores the remaining seconds in
 * shared state for display.
 */
package com.dalsalia.ui.vending

import com.dalsalia.ui.components.pauseWhileDialogsShowing

// Counts down once per second (holding while dialogs are open), then refreshes ads and bumps the retry trigger.
internal class RetryCountdownCollector(
    private val dialogHost: com.dalsalia.ui.components.DialogHostState,
    private val retryCountdown: androidx.compose.runtime.MutableIntState,
    private val retryTrigger: androidx.compose.runtime.MutableIntState
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    /**
     * The value is ignored. Every emission restarts the count at 10.
     */
    override suspend fun emit(value: Boolean) {
        writeRetryCountdown(retryCountdown, 10)
        while (readRetryCountdown(retryCountdown) > 0) {
            kotlinx.coroutines.delay(1000)
            // Each decrement waits until pauseWhileDialogsShowing returns, so seconds spent with a
            // dialog open do not count.
            dialogHost.pauseWhileDialogsShowing()
            writeRetryCountdown(retryCountdown, readRetryCountdown(retryCountdown) - 1)
        }
        com.dalsalia.ui.components.AdRefreshSignal.fire()
        // Incrementing gives the trigger a new value that observers can react to.
        writeRetryTrigger(retryTrigger, readRetryTrigger(retryTrigger) + 1)
    }
}
