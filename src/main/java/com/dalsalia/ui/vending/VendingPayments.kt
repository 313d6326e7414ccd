/*
 * Runs the payment steps of a vending checkout that happen outside the member balance, and turns
 * each outcome into the door-open dialog state. startOctopusCheckout creates the server order and
 * puts a TapCard step into the shared DirectCheckoutStep state. DirectCheckoutDialogs renders
 * whichever step is current: a card deduction moves TapCard to Confirming, whose server
 * confirmation is retried before the step resets to None and a DoorOpenDialogState is written. The
 * QR steps go through QrCodePaymentDialog, and an Octopus top-up runs from its own TopupTapCard
 * state beside the step. beginDoorOpenDialog and beginRedemptionDoorOpen fill the dialog as
 * Opening before a door-opening call reports back.
 */
package com.dalsalia.ui.vending

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.dalsalia.R
import com.dalsalia.data.VendingProduct
import com.dalsalia.hardware.octopus.DeductResult
import com.dalsalia.hardware.octopus.OctopusReader
import com.dalsalia.network.ApiService
import com.dalsalia.network.VendingCheckoutItem
import com.dalsalia.network.VendingCheckoutRequest
import com.dalsalia.network.VendingConfirmOctopusRequest
import com.dalsalia.network.VendingTopupQRRequest
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.ui.vending.octopus.OctopusTapCardDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Attempts at confirming an Octopus payment with the server before the order is reported failed. */
private const val CONFIRM_ATTEMPTS = 3

/**
 * The device's local time at the call, as year-month-day and 24-hour hours:minutes:seconds,
 * formatted with an English locale rather than the device's.
 */
internal fun orderTimeNow(): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.ENGLISH).format(LocalDateTime.now())

/** Dimes as the amount text the server takes: 125 gives "12.5". */
private fun amountText(dimes: Long): String = BigDecimal(dimes).movePointLeft(1).toPlainString()

/** Shows the door-open dialog as Opening for [cartItems], paid by [paymentMethod] (with its card deduction, if any). */
internal fun beginDoorOpenDialog(
    vendingToken: MutableState<String?>,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
    cartItems: List<Pair<VendingProduct, Int>>,
    paymentMethod: String,
    deduct: DeductResult.Success?,
) {
    // orderTotalDimes is the list-price total (rate 100) in dollars with the point moved one
    // place: 12.50 becomes 125. toLong drops any part below a dime, so 12.55 gives 125. paidDimes
    // and paymentSuccess come only from a card deduction: with none, 0 is paid and the payment
    // counts as not yet successful. orderNo and orderId start empty and 0, and the door-status
    // poll skips an order with no number.
    doorOpenDialog.value = DoorOpenDialogState(
        status = DoorOpenStatus.Opening,
        cartItems = cartItems,
        orderNo = "",
        orderId = 0,
        orderTotalDimes = cartTotal(cartItems, 100).movePointRight(1).toLong(),
        paidDimes = deduct?.transactionValue?.toLong() ?: 0L,
        orderTime = orderTimeNow(),
        pollAuth = vendingToken.value,
        paymentSuccess = deduct != null,
        paymentMethod = paymentMethod,
        deduct = deduct,
    )
}

/** The door-open dialog of a redemption: the redeem cart, paid with [redemptionPointsUsed] points. */
internal fun beginRedemptionDoorOpen(
    redemptionPointsUsed: Int,
    redeemCart: MutableState<Map<Int, Int>>,
    products: MutableState<List<VendingProduct>>,
    vendingToken: MutableState<String?>,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
    paymentMethod: String = "points",
    deduct: DeductResult.Success? = null,
) {
    // beginDoorOpenDialog replaces the whole dialog state, so the points are copied in only after
    // it. In the other order, the replacement would erase pointsDeducted.
    beginDoorOpenDialog(vendingToken, doorOpenDialog, cartItemPairs(redeemCart.value, products.value), paymentMethod, deduct)
    doorOpenDialog.value = doorOpenDialog.value?.copy(pointsDeducted = redemptionPointsUsed)
}

/** Opens the redeem cart's doors, paid in points (a shortfall from the balance). */
internal suspend fun openRedemptionWithBalance(
    service: OctopusPaymentService,
    storeHID: String,
    groupId: Int,
    redeemCart: MutableState<Map<Int, Int>>,
    vendingToken: MutableState<String?>,
    context: Context,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
) {
    // The redeem cart's product ids and quantities become checkout items. A missing member token
    // is sent as an empty string, and the result goes to applyOpenResult together with the dialog
    // state.
    val items = redeemCart.value.map { (id, qty) -> VendingCheckoutItem(id, qty) }
    applyOpenResult(service.openGroup(storeHID, groupId, vendingToken.value.orEmpty(), items, isRedemption = true), context, doorOpenDialog)
}

internal fun getCart(state: MutableState<Map<Int, Int>>): Map<Int, Int> = state.value
internal fun getProducts(state: MutableState<List<VendingProduct>>): List<VendingProduct> = state.value
/**
 * A null token reads as an empty string; the top-up QR request builds its Bearer header from this.
 */
internal fun getVendingToken(state: MutableState<String?>): String = state.value.orEmpty()
internal fun setTopupTapCard(state: MutableState<TopupTapCard?>, value: TopupTapCard?) { state.value = value }

/** A guest order paid by Octopus card: the server's order, then the card tap for its amount. */
internal suspend fun startOctopusCheckout(
    apiService: ApiService,
    storeHID: String,
    groupId: Int,
    cartItems: List<Pair<VendingProduct, Int>>,
    recordingName: String?,
    context: Context,
    step: MutableState<DirectCheckoutStep>,
) {
    // The server prices the order, and the card tap later asks for the server's amountDimes, not a
    // local cart total.
    val items = cartItems.map { (p, qty) -> VendingCheckoutItem(p.id, qty) }
    val body = try {
        // The third argument is passed as null for this guest order.
        apiService.vendingCheckout(storeHID, groupId, null, VendingCheckoutRequest(items, "octopus", screenRecordingName = recordingName)).body()
    } catch (e: Exception) {
        // A network exception is handled like a refused order: body is null and only the toast
        // below follows.
        null
    }
    if (body?.success == true) {
        // The authorization slot of the step is null for a guest order. The cart travels with the
        // step so the result dialog can list it.
        step.value = DirectCheckoutStep.TapCard(body.orderId, body.orderNo, body.amountDimes, null, cartItems)
    } else {
        // The server's message is shown when it is non-blank; otherwise the generic
        // checkout-failed text is shown. The step stays as it was.
        Toast.makeText(context, body?.message?.ifBlank { null } ?: context.getString(R.string.vending_checkout_failed), Toast.LENGTH_SHORT).show()
    }
}

/**
 * The dialogs of a payment outside the balance: the card tap of a guest Octopus order and its
 * confirmation, the QR code of a guest order or of a member's top-up, and the card tap of an
 * Octopus top-up. Each ends in the door-open dialog, or in a cancelled order.
 */
@Composable
internal fun DirectCheckoutDialogs(
    step: MutableState<DirectCheckoutStep>,
    topupTapCard: MutableState<TopupTapCard?>,
    octopusReader: OctopusReader?,
    storeHID: String,
    groupId: Int,
    apiService: ApiService,
    octopusPaymentService: OctopusPaymentService,
    membership: MembershipState,
    cart: MutableState<Map<Int, Int>>,
    redeemCart: MutableState<Map<Int, Int>>,
    products: MutableState<List<VendingProduct>>,
    doorOpenDialog: MutableState<DoorOpenDialogState?>,
    isOpeningDoor: MutableState<Boolean>,
    hasMemberDiscount: Boolean,
    memberDiscountRate: MutableState<Int>,
    defaultPointsPer10Cents: MutableState<Int>,
    recordingName: String?,
) {
    // Composes only the dialog of the current step, plus the Octopus top-up tap when topupTapCard
    // is set. Every path writes step back to None before it hands over to the door-open dialog.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The points the redemption preview would spend, gate-pass plus hippo points, or 0 with no
    // preview. Only the top-up paths receive this.
    val pointsUsed = membership.redemptionPreview.value?.let { it.gatePassPointsUsed + it.hippoPointsUsed } ?: 0
    // The step resets first so the dialog closes at once. The server is asked to cancel only when
    // an order id exists; 0 means no order was created.
    val cancel: (Int) -> Unit = { orderId ->
        step.value = DirectCheckoutStep.None
        if (orderId != 0) scope.launch { cancelOrderWithRetry(apiService, storeHID, orderId) }
    }
    // A TapCard step renders nothing while no Octopus reader exists.
    when (val s = step.value) {
        is DirectCheckoutStep.TapCard -> if (octopusReader != null) OctopusTapCardDialog(
            reader = octopusReader,
            amountDimes = s.amountDimes.toInt(),
            receiptNumber = s.orderNo,
            onSuccess = { deduct -> step.value = DirectCheckoutStep.Confirming(s.orderId, s.orderNo, s.authHeader, deduct, 1, s.cartItems) },
            onCancel = { cancel(s.orderId) },
        )
        is DirectCheckoutStep.Confirming -> LaunchedEffect(s) {
            // The card is already paid: the server is asked again before the order is given up.
            val reply = try {
                // The remaining card value is sent as 0 when the reader gave none, and the card id
                // is sent as text.
                apiService.vendingConfirmOctopus(
                    storeHID, s.orderId, s.authHeader,
                    VendingConfirmOctopusRequest(
                        s.deduct.transactionId, s.deduct.cardId.toString(), s.deduct.remainingValue ?: 0,
                        s.deduct.transactionValue, s.deduct.discountAmount, s.deduct.schemeNames
                    )
                ).body()
            } catch (e: Exception) {
                null
            }
            // LaunchedEffect is keyed on s, and the copy with attempt + 1 is a different key, so
            // writing it restarts this block and sends the request again. With CONFIRM_ATTEMPTS 3,
            // attempts 1, 2 and 3 run 2 s apart; a third failure falls through to Failed.
            if (reply?.success != true && s.attempt < CONFIRM_ATTEMPTS) {
                delay(2000)
                step.value = s.copy(attempt = s.attempt + 1)
                return@LaunchedEffect
            }
            // Opened carries true when the server lists machine ids that failed. Total and paid
            // are both the card's transaction value, and paymentSuccess stays true even on Failed
            // because the card was charged.
            step.value = DirectCheckoutStep.None
            doorOpenDialog.value = DoorOpenDialogState(
                status = if (reply?.success == true) DoorOpenStatus.Opened(!reply.failedMachineIds.isNullOrEmpty())
                else DoorOpenStatus.Failed(reply?.message?.ifBlank { null } ?: context.getString(R.string.vending_door_failed_message)),
                cartItems = s.cartItems,
                orderNo = s.orderNo,
                orderId = s.orderId,
                orderTotalDimes = s.deduct.transactionValue.toLong(),
                paidDimes = s.deduct.transactionValue.toLong(),
                orderTime = orderTimeNow(),
                paymentSuccess = true,
                paymentMethod = "octopus",
                deduct = s.deduct,
            )
        }
        is DirectCheckoutStep.ShowQrCode -> QrCodePaymentDialog(
            paymentMethod = s.paymentMethod,
            storeHID = storeHID,
            apiService = apiService,
            createOrder = {
                val items = s.cartItems.map { (p, qty) -> VendingCheckoutItem(p.id, qty) }
                apiService.vendingCheckout(storeHID, groupId, null, VendingCheckoutRequest(items, s.paymentMethod, screenRecordingName = recordingName))
            },
            onCancel = cancel,
            onPaymentSuccess = { orderNo, orderId, amountDimes ->
                step.value = DirectCheckoutStep.None
                // A paid QR order opens its doors on the server; the dialog follows their status.
                doorOpenDialog.value = DoorOpenDialogState(
                    DoorOpenStatus.Opened(), s.cartItems, orderNo, orderId, amountDimes, amountDimes, orderTimeNow(),
                    paymentSuccess = true, paymentMethod = s.paymentMethod,
                )
            },
        )
        is DirectCheckoutStep.TopupQrCode -> QrCodePaymentDialog(
            paymentMethod = s.paymentMethod,
            storeHID = storeHID,
            apiService = apiService,
            createOrder = {
                apiService.vendingTopupQR(storeHID, groupId, "Bearer ${getVendingToken(membership.vendingToken)}", VendingTopupQRRequest(amountText(s.amountDimes), s.paymentMethod))
            },
            onCancel = cancel,
            onPaymentSuccess = { _, _, _ ->
                step.value = DirectCheckoutStep.None
                scope.launch {
                    // The paid top-up hands its step, carts, points and member flags to
                    // directCheckoutDoorOpen, which runs in the composition's scope after the QR
                    // step has closed.
                    directCheckoutDoorOpen(
                        s, isOpeningDoor, pointsUsed, redeemCart, products, membership.vendingToken, doorOpenDialog,
                        octopusPaymentService, storeHID, groupId, context, cart, true, hasMemberDiscount,
                        memberDiscountRate, defaultPointsPer10Cents, membership.useGatePassPoints, membership.useHippoPoints
                    )
                }
            },
        )
        // No step shows nothing here, though the top-up tap below may still be showing.
        DirectCheckoutStep.None -> Unit
    }
    // The top-up tap is independent of step, so it shows whenever topupTapCard is set and a reader
    // exists.
    val topup = topupTapCard.value
    if (topup != null && octopusReader != null) {
        // The receipt number is "T" plus the clock's milliseconds modulo 10^8, with no zero
        // padding: 5123456789 gives "T23456789".
        OctopusTapCardDialog(
            reader = octopusReader,
            amountDimes = topup.amountDimes.toInt(),
            receiptNumber = "T${System.currentTimeMillis() % 100000000}",
            onSuccess = { deduct ->
                scope.launch {
                    // The card deduction, the top-up amount as server text (for example 125 dimes
                    // as "12.5") and topupTapCard itself go to topupAndOpenDoor.
                    topupAndOpenDoor(
                        topup, deduct, octopusPaymentService, storeHID, amountText(topup.amountDimes), isOpeningDoor,
                        pointsUsed, redeemCart, products, membership.vendingToken, doorOpenDialog, cart, groupId,
                        context, membership.useGatePassPoints, membership.useHippoPoints, topupTapCard
                    )
                }
            },
            onCancel = { setTopupTapCard(topupTapCard, null) },
        )
    }
}
