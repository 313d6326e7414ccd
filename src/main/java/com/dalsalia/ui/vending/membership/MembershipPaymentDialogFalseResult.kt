/*
 * A two-String predicate that ignores its arguments and always returns false.
 */
package com.dalsalia.ui.vending.membership

internal object MembershipPaymentDialogFalseResult : (String, String) -> Boolean {
    override fun invoke(
        p1: String,
        p2: String,
    ): Boolean = false
}
