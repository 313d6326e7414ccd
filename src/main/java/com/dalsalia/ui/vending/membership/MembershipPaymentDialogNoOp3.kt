/*
 * A callback that takes three Strings, ignores them, and has no effect.
 */
package com.dalsalia.ui.vending.membership

internal object MembershipPaymentDialogNoOp3 : (String, String, String) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
        p3: String,
    ) = Unit
}
