/*
 * When the effect is disposed, reports not-busy through the optional callback; with a null
 * callback, disposal does nothing.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.DisposableEffectResult

class BusyChangeDisposable(
    private val onBusyChange: ((Boolean) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        onBusyChange?.invoke(false)
    }
}
