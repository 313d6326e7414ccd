/*
 * Finishes a top-up after an Octopus card deduction has succeeded. It raises the opening-door flag
 * and starts the door-open dialog tagged "octopus" with the deduction result. It then records the
 * top-up with the payment service and either opens the door from balance, by the redemption or
 * purchase path, or marks the dialog failed. Both outcomes end by lowering the flag and clearing
 * the pending tap-card state.
 */
package com.dalsalia.ui.vending

import com.dalsalia.data.VendingProduct
import com.dalsalia.hardware.octopus.DeductResult
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.services.TopupResult

/** After an Octopus card deduction: records the top-up, then opens the door using the new balance. */
internal suspend fun topupAndOpenDoor(
    topup: TopupTapCard,
    deductResult: DeductResult.Success,
    octopusPaymentService: OctopusPaymentService,
    storeHID: String,
    amountStr: String,
    isOpeningDoor: androidx.compose.runtime.MutableState<Boolean>,
    redemptionPointsUsed: Int,
    redeemCart: androidx.compose.runtime.MutableState<Map<Int, Int>>,
    products: androidx.compose.runtime.MutableState<List<VendingProduct>>,
    vendingToken: androidx.compose.runtime.MutableState<String?>,
    doorOpenDialog: androidx.compose.runtime.MutableState<DoorOpenDialogState?>,
    cart: androidx.compose.runtime.MutableState<Map<Int, Int>>,
    groupId: Int,
    context: android.content.Context,
    useGatePassPoints: androidx.compose.runtime.MutableState<Boolean>,
    useHippoPoints: androidx.compose.runtime.MutableState<Boolean>,
    topupTapCard: androidx.compose.runtime.MutableState<TopupTapCard?>
) {
    setIsOpeningDoor(isOpeningDoor, true)
    if (topup.isRedemption) {
        beginRedemptionDoorOpen(
            redemptionPointsUsed, redeemCart, products, vendingToken, doorOpenDialog,
            "octopus", deductResult
        )
    } else {
        // Purchases pair each cart entry with its product for the dialog, which redemptions build
        // inside beginRedemptionDoorOpen.
        beginDoorOpenDialog(vendingToken, doorOpenDialog, cartItemPairs(getCart(cart), getProducts(products)), "octopus", deductResult)
    }
    // The top-up is sent only after the dialog is showing. It uses the current vending token and
    // the card id as a string, and amountStr is passed unchanged.
    when (val topupResult = octopusPaymentService.topup(storeHID, getVendingToken(vendingToken), amountStr, deductResult.cardId.toString())) {
        is TopupResult.Success -> {
            if (topup.isRedemption) {
                openRedemptionWithBalance(
                    octopusPaymentService, storeHID, groupId, redeemCart,
                    vendingToken, context, doorOpenDialog
                )
            } else {
                openPurchaseWithBalance(
                    octopusPaymentService, storeHID, groupId, cart, vendingToken,
                    useGatePassPoints, useHippoPoints, context, doorOpenDialog
                )
            }
        }
        is TopupResult.Error -> {
            // Only the status changes to Failed with the service's message. If no dialog state
            // exists, the safe call yields null and null is stored.
            setDoorOpenDialogState(doorOpenDialog, getDoorOpenDialogState(doorOpenDialog)?.copy(status = DoorOpenStatus.Failed(topupResult.message)))
        }
    }
    setIsOpeningDoor(isOpeningDoor, false)
    // Reached after success or error alike, so a finished tap-card top-up never stays pending.
    setTopupTapCard(topupTapCard, null)
}
