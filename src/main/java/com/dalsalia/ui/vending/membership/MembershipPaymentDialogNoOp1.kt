/*
 * A singleton no-argument callback whose invoke has no effect and returns Unit.
 */
package com.dalsalia.ui.vending.membership

internal object MembershipPaymentDialogNoOp1 : () -> Unit {
    override fun invoke() = Unit
}
