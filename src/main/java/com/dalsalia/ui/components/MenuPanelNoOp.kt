/*
 * Shared menu panel callback whose invoke has an empty body.
 */
package com.dalsalia.ui.components

internal object MenuPanelNoOp : () -> Unit {
    override fun invoke() {}
}
