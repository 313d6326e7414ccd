package com.dalsalia.ui.vending

/** Forwards the result dialog's close action to [onClose]. */
internal class VendingOrderResultDialogClose(private val onClose: () -> Unit) : () -> Unit {
    /**
     * As a () -> Unit, an instance can be passed wherever a close lambda is expected.
     */
    override fun invoke() = onClose()
}
