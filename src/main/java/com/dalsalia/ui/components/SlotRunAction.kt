/*
 * Wraps one (row, col) pair in a single-element list and hands it to runSequence, so a single slot
 * takes the same path as a whole row or the grid.
 */
package com.dalsalia.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalsalia.hardware.SpringMachine
import kotlinx.coroutines.CoroutineScope

/** Runs a single slot. */
internal class SlotRunAction(
    private val row: Int,
    private val col: Int,
    private val scope: CoroutineScope,
    private val machine: SpringMachine,
    private val context: Context,
    private val currentSlot: MutableState<Pair<Int, Int>?>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        runSequence(scope, machine, context, currentSlot, errorMessage, listOf(row to col))
    }
}
