/*
 * Pointer-input handler for the detail dialog that records a last-touch time for every gesture.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detailDialogGestures(lastTouchState: MutableState<Long>) {
    // awaitEachGesture restarts the block only after all pointers lift, so one timestamp is stored
    // per gesture, not per move.
    awaitEachGesture {
        detailDialogTouch(lastTouchState)
    }
}
