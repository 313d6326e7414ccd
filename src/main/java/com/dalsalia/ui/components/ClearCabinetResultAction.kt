/*
 * Clears the shared cabinet result by setting its state to null.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class ClearCabinetResultAction(
    private val cabinetResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        cabinetResult.value = null
    }
}
