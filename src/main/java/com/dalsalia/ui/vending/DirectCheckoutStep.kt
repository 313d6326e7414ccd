package com.dalsalia.ui.vending

import com.dalsalia.data.VendingProduct
import com.dalsalia.hardware.octopus.DeductResult

/**
 * Step state for the direct checkout flow.
 */
internal sealed interface DirectCheckoutStep {
    /**
     * Carries no data, so every None is the same instance and compares equal; it stands for no
     * active checkout step.
     */
    data object None : DirectCheckoutStep

    /** Waiting for a card tap to pay the order's amount. */
    data class TapCard(
        val orderId: Int,
        val orderNo: String,
        val amountDimes: Long,
        val authHeader: String?,
        val cartItems: List<Pair<VendingProduct, Int>>,
        val isRedemption: Boolean = false,
    ) : DirectCheckoutStep

    /** Octopus deduct succeeded; the order is being confirmed. */
    data class Confirming(
        val orderId: Int,
        val orderNo: String,
        val authHeader: String?,
        val deduct: DeductResult.Success,
        val attempt: Int,
        val cartItems: List<Pair<VendingProduct, Int>>,
    ) : DirectCheckoutStep

    /** A QR code is shown for the chosen payment method. */
    data class ShowQrCode(
        val paymentMethod: String,
        val cartItems: List<Pair<VendingProduct, Int>>,
        val isRedemption: Boolean = false,
    ) : DirectCheckoutStep

    /**
     * Unlike ShowQrCode, this QR step carries no cart items, only an amount, which uses the same
     * dimes unit as TapCard.amountDimes.
     */
    data class TopupQrCode(
        val paymentMethod: String,
        val amountDimes: Long,
        val isRedemption: Boolean = false,
    ) : DirectCheckoutStep
}
