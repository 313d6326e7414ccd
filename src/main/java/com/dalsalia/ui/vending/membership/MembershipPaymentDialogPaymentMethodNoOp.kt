/*
 * A callback that takes a PaymentMethod and a Long, ignores both, and does nothing.
 */
package com.dalsalia.ui.vending.membership

import com.dalsalia.ui.vending.PaymentMethod

internal object MembershipPaymentDialogPaymentMethodNoOp : (
    PaymentMethod, Long,
) -> Unit {
    override fun invoke(
        p1: PaymentMethod,
        p2: Long,
    ) = Unit
}
