/*
 * Closes the points modal by setting its shared visibility state to false when invoked.
 */
package com.dalsalia.ui.vending.membership

import androidx.compose.runtime.MutableState

internal class MemberContentClosePointsModal(
    private val showPointsModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPointsModal.value = false
    }
}
