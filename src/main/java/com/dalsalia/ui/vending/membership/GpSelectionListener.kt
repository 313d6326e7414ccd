package com.dalsalia.ui.vending.membership

import androidx.compose.runtime.MutableIntState

private class GpSelectionListener(
    private val onSetPointsSelection: (Boolean, Boolean) -> Unit,
    private val exclusive: Boolean,
    private val gpChecked: Boolean,
    private val interactionTick: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // When exclusive, checking gp sends hp as false; otherwise hp keeps its captured value.
        onSetPointsSelection(if (exclusive && p1) false else gpChecked, p1)
        interactionTick.intValue++
    }
}
