/*
 * Callback that stores an integer points value into nullable Compose state.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

internal class MembershipHippoPointsSetter(
    private val membershipHippoPoints: MutableState<Int?>,
) : Function1<Int, Unit> {
    override fun invoke(it: Int) {
        membershipHippoPoints.value = it
    }
}
