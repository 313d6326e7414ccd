/*
 * Shows a vending checkout paid from the member's balance in a door-open dialog. openVendingDoor
 * raises the busy flag, has beginPurchaseDoorOpen fill the dialog as Opening with locally computed
 * totals, and then has openPurchaseWithBalance call the service and pass the result to
 * applyOpenResult. The dialog state is shared: the first step creates it, and the later steps only
 * copy it with new fields, so beginPurchaseDoorOpen must run first.
 */
package com.dalsalia.ui.vending

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalsalia.R
import com.dalsalia.data.LocalizedName
import com.dalsalia.data.VendingProduct
import com.dalsalia.network.VendingCheckoutItem
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.services.OpenGroupResult


/**
 * Runs one checkout paid from the member's balance: the dialog shows Opening, then the result of
 * the open call.
 */
internal suspend fun openVendingDoor(
    service: OctopusPaymentService,
    storeHID: String,
    groupId: Int,
    context: Context,
    isOpeningDoor: MutableState<Boolean>,
    cart: MutableState<Map<Int, Int>>,
    products: MutableState<List<VendingProduct>>,
    vendingToken: MutableState<String?>,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
    useGatePassPoints: MutableState<Boolean>,
    useHippoPoints: MutableState<Boolean>,
    hasMemberDiscount: Boolean,
    memberDiscountRate: MutableState<Int>,
    defaultPointsPer10Cents: MutableState<Int>,
) {
    // The flag is lowered only after the whole open call, including the dialog update, has
    // returned.
    isOpeningDoor.value = true
    // The buyer is treated as logged in, so the member discount and earned points apply here.
    beginPurchaseDoorOpen(cart, products, true, hasMemberDiscount, memberDiscountRate, defaultPointsPer10Cents, vendingToken, doorOpenDialog)
    openPurchaseWithBalance(service, storeHID, groupId, cart, vendingToken, useGatePassPoints, useHippoPoints, context, doorOpenDialog)
    isOpeningDoor.value = false
}

/**
 * Shows the door-open dialog as Opening, before the network call: the cart, its total at the
 * price the buyer pays, and the points a member earns with it.
 */
internal fun beginPurchaseDoorOpen(
    cart: MutableState<Map<Int, Int>>,
    products: MutableState<List<VendingProduct>>,
    isLoggedIn: Boolean,
    hasMemberDiscount: Boolean,
    memberDiscountRate: MutableState<Int>,
    defaultPointsPer10Cents: MutableState<Int>,
    vendingToken: MutableState<String?>,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
) {
    val cartItems = cartItemPairs(cart.value, products.value)
    // A rate of 100 is used when no member discount applies, which gives the full price.
    val total = cartTotal(cartItems, if (isLoggedIn && hasMemberDiscount) memberDiscountRate.value else 100)
    // The total is in dollars, and moving the point right once gives dimes; toLong drops any
    // remaining fraction, so 12.35 becomes 123.
    val dimes = total.movePointRight(1).toLong()
    // The order number and id stay blank until a successful result fills them in.
    doorOpenDialog.value = DoorOpenDialogState(
        status = DoorOpenStatus.Opening,
        cartItems = cartItems,
        orderNo = "",
        orderId = 0,
        orderTotalDimes = dimes,
        paidDimes = dimes,
        orderTime = orderTimeNow(),
        pollAuth = vendingToken.value,
        paymentMethod = "balance",
        pointsEarned = if (isLoggedIn) pointsEarned(total, defaultPointsPer10Cents.value) else 0,
    )
}

/** Opens the cart's doors paid from the balance and maps each result onto the dialog status. */
internal suspend fun openPurchaseWithBalance(
    service: OctopusPaymentService,
    storeHID: String,
    groupId: Int,
    cart: MutableState<Map<Int, Int>>,
    vendingToken: MutableState<String?>,
    useGatePassPoints: MutableState<Boolean>,
    useHippoPoints: MutableState<Boolean>,
    context: Context,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
) {
    // Each cart entry maps a store product id to its quantity, and each entry becomes one checkout
    // line.
    val cartItemsPayload = cart.value.map { (pid, qty) ->
        VendingCheckoutItem(storeProductId = pid, quantity = qty)
    }
    // A missing vending token is sent as an empty string rather than null.
    val vending = service.openGroup(
        storeHID,
        groupId,
        vendingToken.value.orEmpty(),
        cartItemsPayload,
        useGatePassPoints.value,
        useHippoPoints.value,
    )
    // The dialog update happens only after openGroup returns.
    applyOpenResult(vending, context, doorOpenDialog)
}

/** Maps the result of an open call onto the door-open dialog's status. */
internal fun applyOpenResult(vending: OpenGroupResult, context: Context, doorOpenDialog: MutableState<DoorOpenDialogState?>) {
    // Each branch copies the dialog that already exists, so if it has been closed (null), it stays
    // null and the result is dropped.
    when (vending) {
        is OpenGroupResult.Success -> {
            val dialogState = doorOpenDialog.value
            // Only the first order number and id are shown, and paidDimes is replaced with the
            // amount from the server. Any failed order still counts as success but sets anyFailed.
            doorOpenDialog.value = dialogState?.copy(
                status = DoorOpenStatus.Opened(anyFailed = vending.failedOrderIds.isNotEmpty()),
                orderNo = vending.orderNos.firstOrNull() ?: "",
                orderId = vending.orderIds.firstOrNull() ?: 0,
                paidDimes = vending.amountDimes,
                paymentSuccess = true,
            )
        }
        is OpenGroupResult.InsufficientBalance -> {
            val dialogState = doorOpenDialog.value
            // The balance the server returned is added to the localized message in parentheses.
            doorOpenDialog.value = dialogState?.copy(
                status = DoorOpenStatus.Failed(
                    context.getString(R.string.vending_insufficient_balance) + " (${vending.balance})",
                ),
            )
        }
        is OpenGroupResult.Blocked -> {
            val dialogState = doorOpenDialog.value
            // Without a server message, the same default string fills all three slots of the
            // localized name.
            doorOpenDialog.value = dialogState?.copy(
                status = DoorOpenStatus.Blocked(
                    vending.message
                        ?: LocalizedName(
                            context.getString(R.string.vending_blocked_default_message),
                            context.getString(R.string.vending_blocked_default_message),
                            context.getString(R.string.vending_blocked_default_message),
                        ),
                ),
            )
        }
        is OpenGroupResult.Error -> {
            val dialogState = doorOpenDialog.value
            // The error message from the service is passed through unchanged.
            doorOpenDialog.value = dialogState?.copy(status = DoorOpenStatus.Failed(vending.message))
        }
    }
}
