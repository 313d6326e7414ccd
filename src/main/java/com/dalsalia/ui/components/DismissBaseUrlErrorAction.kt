/*
 * Hides the base-URL error dialog by setting its shared flag to false when invoked.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState

private class DismissBaseUrlErrorAction(
    private val showBaseUrlError: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showBaseUrlError.value = false
    }
}
