/*
 * Stores an error message string into Compose state each time it is invoked.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

internal class MembershipErrorSetter(
    private val membershipError: MutableState<String?>,
) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        membershipError.value = p1
    }
}
