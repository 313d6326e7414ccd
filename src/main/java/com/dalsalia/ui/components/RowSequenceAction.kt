/*
 * Passes the nine slots of one row, in column order and with the shared UI state, to runSequence
 * when invoked as a callback.
 */
package com.dalsalia.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalsalia.hardware.SpringMachine
import kotlinx.coroutines.CoroutineScope

/** Runs columns 1..9 for the given [row]. */
internal class RowSequenceAction(
    private val row: Int,
    private val scope: CoroutineScope,
    private val machine: SpringMachine,
    private val context: Context,
    private val currentSlot: MutableState<Pair<Int, Int>?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // For row 3 this gives (3,1) through (3,9); row is not range-checked here.
        val slots = (1..9).map { row to it }
        runSequence(scope, machine, context, currentSlot, errorMessage, slots)
    }
}
