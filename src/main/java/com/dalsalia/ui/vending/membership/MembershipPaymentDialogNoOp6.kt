/*
 * A callback that takes two Booleans, ignores both values, and does nothing.
 */
package com.dalsalia.ui.vending.membership

internal object MembershipPaymentDialogNoOp6 : (Boolean, Boolean) -> Unit {
    override fun invoke(
        p1: Boolean,
        p2: Boolean,
    ) = Unit
}
