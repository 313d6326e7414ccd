/*
 * A singleton no-argument callback; invoking it changes no state and returns Unit.
 */
package com.dalsalia.ui.vending.membership

internal object MembershipPaymentDialogNoOp5 : () -> Unit {
    override fun invoke() = Unit
}
