package com.dalsalia.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector callback for the `show` Flow in [VerificationForm].
 * Resets the countdown and ticks down 1s at a time, holding while dialogs
 * are showing; on hitting zero, dismisses the dialog, fires
 * [AdRefreshSignal], then invokes [onRetry] if one was given.
 */
internal class RetryCountdownCollector(
    private val dialogHost: DialogHostState,
    private val onRetry: (() -> Unit)?,
    private val retryCountdown: MutableIntState,
    private val showErrorDialog: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Restarts at 10 on every emission, so each retry waits at least ten seconds.
        retryCountdown.intValue = 10
        while (retryCountdown.intValue > 0) {
            delay(1000L)
            // The count drops only after this returns, following each one-second delay.
            dialogHost.pauseWhileDialogsShowing()
            retryCountdown.intValue--
        }
        // Reached only once the count hits zero; cancelling the collection skips dismissal and
        // retry.
        showErrorDialog.value = false
        AdRefreshSignal.fire()
        onRetry?.invoke()
    }
}
