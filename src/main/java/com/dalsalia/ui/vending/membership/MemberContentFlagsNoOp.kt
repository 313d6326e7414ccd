/*
 * A two-Boolean callback that ignores both arguments and does nothing.
 */
package com.dalsalia.ui.vending.membership

internal object MemberContentFlagsNoOp : (Boolean, Boolean) -> Unit {
    override fun invoke(
        p1: Boolean,
        p2: Boolean,
    ) = Unit
}
