package com.dalsalia.ui.vending

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalsalia.R
import com.dalsalia.data.LocalizedName
import com.dalsalia.data.VendingProduct
import com.dalsalia.network.VendingCheckoutItem
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.services.OpenGroupResult

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Runs one checkout. It shows the dialog as Opening, calls openGroup, then maps each result onto
 * the dialog status.
 */
internal suspend fun openVendingDoor(
    service: OctopusPaymentService,
    storeHID: String,
    groupId: Int,
    context: Context,
    isOpeningDoor: MutableState<Boolean>,
    cart: MutableState<Map<Int, Int>>,
    products: MutableState<List<VendingProduct>>,
    vendingToken: MutableState<String>,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
    useGatePassPoints: MutableState<Boolean>,
    useHippoPoints: MutableState<Boolean>,
) {
    // Cleared again only after a result branch has updated the dialog.
    isOpeningDoor.value = true

    val cartItems = cartItemPairs(cart.value, products.value)
    val now = LocalDateTime.now()
    val timeStr = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.ENGLISH).format(now)
    // The dialog appears before the network call, with order fields blank or zero. Each result
    // branch copies over this state.
    doorOpenDialog.value = DoorOpenDialogState(
        status = DoorOpenStatus.Opening,
        cartItems = cartItems,
        orderNo = "",
        orderId = 0,
        totalAmount = 0,
        pointsDeducted = 0,
        orderedAtStr = timeStr,
        cardLast4 = vendingToken.value,
        allSuccess = true,
    )

    // Each cart entry (product id to quantity) becomes one checkout item. Map keys are unique, so
    // no item id repeats.
    val cartItemsPayload = cart.value.map { (pid, qty) ->
        VendingCheckoutItem(itemId = pid, qty = qty)
    }
    val vending = service.openGroup(
        storeHID,
        groupId,
        vendingToken.value,
        cartItemsPayload,
        useGatePassPoints.value,
        useHippoPoints.value,
    )

    when (vending) {
        is OpenGroupResult.Success -> {
            // If the dialog was set to null while the call ran, ?.copy keeps it null and the
            // result is not shown.
            val dialogState = doorOpenDialog.value
            // Only the first order number and id are kept. Any failed order id marks the open as a
            // partial success.
            doorOpenDialog.value = dialogState?.copy(
                status = DoorOpenStatus.Opened(isPartialSuccess = vending.failedOrderIds.isNotEmpty()),
                orderNo = vending.orderNos.firstOrNull() ?: "",
                orderId = vending.orderIds.firstOrNull() ?: 0,
                totalAmount = vending.amountDimes,
                pointsDeducted = vending.amountDimes,
            )
        }
        is OpenGroupResult.InsufficientBalance -> {
            val dialogState = doorOpenDialog.value
            doorOpenDialog.value = dialogState?.copy(
                status = DoorOpenStatus.Failed(
                    context.getString(R.string.vending_insufficient_balance) + " (${vending.balance})",
                ),
            )
        }
        is OpenGroupResult.Blocked -> {
            val dialogState = doorOpenDialog.value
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
            doorOpenDialog.value = dialogState?.copy(status = DoorOpenStatus.Failed(vending.message))
        }
    }

    isOpeningDoor.value = false
}
