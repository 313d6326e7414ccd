/*
 * Waits for one press and stores the current wall-clock time as the dialog's last touch.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.detailDialogTouch(lastTouchState: MutableState<Long>) {
    // requireUnconsumed = false lets presses that child controls already consumed still count.
    awaitFirstDown(requireUnconsumed = false)
    setDetailDialogLastTouch(lastTouchState, System.currentTimeMillis())
}
