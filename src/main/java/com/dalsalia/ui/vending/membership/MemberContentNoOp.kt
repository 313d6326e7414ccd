/*
 * A no-argument callback object whose invocation has no effect.
 */
package com.dalsalia.ui.vending.membership

internal object MemberContentNoOp : () -> Unit {
    override fun invoke() = Unit
}
