package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Reveals the overlay panel once the effect starts.
internal class MenuOverlayShowPanelEffect(
    private val showPanel: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Scope is unused; setting true is idempotent, so reruns are harmless.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        showPanel.value = true
    }
}
