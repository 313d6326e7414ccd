/*
 * Ends a dialog host registration by unregistering this id when the disposable effect is disposed.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class HostRegistrationDisposable(
    private val host: DialogHostState,
    private val id: Int,
) : DisposableEffectResult {
    override fun dispose() {
        host.unregister(id)
    }
}
