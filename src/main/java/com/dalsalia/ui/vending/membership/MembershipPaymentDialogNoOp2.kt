/*
 * A callback that takes two Strings, discards both, and does nothing.
 */
package com.dalsalia.ui.vending.membership

internal object MembershipPaymentDialogNoOp2 : (String, String) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
    ) = Unit
}
