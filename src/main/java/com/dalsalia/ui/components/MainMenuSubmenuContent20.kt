/*
 * Click callback that sets the QR code reader's show flag to true in shared state.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class MainMenuSubmenuContent20(private val showQRCodeReaderDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        showQRCodeReaderDelegate.value = true
    }
}
