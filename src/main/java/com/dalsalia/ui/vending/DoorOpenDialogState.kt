package com.dalsalia.ui.vending

import com.dalsalia.data.VendingProduct
import com.dalsalia.hardware.octopus.DeductResult

/**
 * Content of the door-open dialog shown once an order has been placed.
 */
internal data class DoorOpenDialogState(
    val status: DoorOpenStatus,
    val cartItems: List<Pair<VendingProduct, Int>>,
    val orderNo: String,
    val orderId: Int,
    val orderTotalDimes: Long,
    val paidDimes: Long,
    val orderTime: String,
    /** Poll auth received from the vending server for this order; null if none was received. */
    val pollAuth: String? = null,
    /** Whether the payment succeeded. */
    val paymentSuccess: Boolean = false,
    /** The chosen payment method. Null = not chosen. */
    val paymentMethod: String? = null,
    /** Octopus deduct receipt, if any. */
    val deduct: com.dalsalia.hardware.octopus.DeductResult.Success? = null,
    /** Points earned for this order. */
    val pointsEarned: Int = 0,
    /** Points deducted for this order. */
    val pointsDeducted: Int = 0,
)
