package com.dalsalia.ui.vending.membership

import androidx.compose.runtime.MutableIntState

internal class HpSelectionListener(
    private val onSetPointsSelection: (Boolean, Boolean) -> Unit,
    private val exclusive: Boolean,
    private val gpChecked: Boolean,
    private val interactionTick: MutableIntState,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Sent as (GatePass, Hippo). When exclusive, checking hp sends gp as false; otherwise gp
        // keeps its captured value.
        onSetPointsSelection(if (exclusive && p1) false else gpChecked, p1)
        interactionTick.intValue++
    }
}
