package com.dalsalia.ui.vending.membership

import androidx.compose.runtime.MutableIntState

internal class GpSelectionListener(
    private val onSetPointsSelection: (Boolean, Boolean) -> Unit,
    private val exclusive: Boolean,
    private val hpChecked: Boolean,
    private val interactionTick: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Sent as (GatePass, Hippo). When exclusive, checking gp sends hp as false; otherwise hp
        // keeps its captured value.
        onSetPointsSelection(p1, if (exclusive && p1) false else hpChecked)
        interactionTick.intValue++
    }
}
