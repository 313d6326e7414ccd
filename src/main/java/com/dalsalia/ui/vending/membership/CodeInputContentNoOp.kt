/*
 * A no-argument callback that does nothing when it is invoked.
 */
package com.dalsalia.ui.vending.membership

internal object CodeInputContentNoOp : () -> Unit {
    override fun invoke() = Unit
}
