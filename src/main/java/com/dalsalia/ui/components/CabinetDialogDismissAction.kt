/*
 * Closes the cabinet dialog by setting its shared visibility flag to false.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class CabinetDialogDismissAction(
    private val showCabinetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCabinetDialog.value = false
    }
}
