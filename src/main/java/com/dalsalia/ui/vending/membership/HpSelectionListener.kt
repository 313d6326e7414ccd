package com.dalsalia.ui.vending.membership

import androidx.compose.runtime.MutableIntState

private class HpSelectionListener(
    private val onSetPointsSelection: (Boolean, Boolean) -> Unit,
    private val exclusive: Boolean,
    private val hpChecked: Boolean,
    private val interactionTick: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // When exclusive, checking hp sends gp as false; otherwise gp keeps its captured value.
        onSetPointsSelection(p1, if (exclusive && p1) false else hpChecked)
        interactionTick.intValue++
    }
}
