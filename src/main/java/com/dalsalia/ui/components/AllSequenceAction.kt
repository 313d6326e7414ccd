/*
 * Builds every (row, column) pair of a 6-by-9 grid and passes them, with the shared UI state, to
 * runSequence.
 */
package com.dalsalia.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalsalia.hardware.SpringMachine
import kotlinx.coroutines.CoroutineScope

/** Runs columns 1..9 for rows 1..6 (54 slots). */
internal class AllSequenceAction(
    private val scope: CoroutineScope,
    private val machine: SpringMachine,
    private val context: Context,
    private val currentSlot: MutableState<Pair<Int, Int>?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Row-major order: the list runs (1,1)..(1,9) and then (2,1), so index 9 is (2,1) and the
        // last entry is (6,9).
        val slots = (1..6).flatMap { row -> (1..9).map { row to it } }
        runSequence(scope, machine, context, currentSlot, errorMessage, slots)
    }
}
