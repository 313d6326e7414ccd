/*
 * Opens the vending door for a top-up QR step using the customer's existing balance, with no card
 * tap involved. It first raises the opening-door flag. It then picks the redemption or purchase
 * path from the step, starting the door-open dialog for that path before the matching balance
 * call. Every call is awaited in order, and the flag is lowered once the open call returns.
 */
package com.dalsalia.ui.vending

import com.dalsalia.data.VendingProduct
import com.dalsalia.services.OctopusPaymentService

/** Direct checkout from the top-up QR step: shows the door-open dialog and opens the door using the existing balance. */
internal suspend fun directCheckoutDoorOpen(
    step: DirectCheckoutStep.TopupQrCode,
    isOpeningDoor: androidx.compose.runtime.MutableState<Boolean>,
    redemptionPointsUsed: Int,
    redeemCart: androidx.compose.runtime.MutableState<Map<Int, Int>>,
    products: androidx.compose.runtime.MutableState<List<VendingProduct>>,
    vendingToken: androidx.compose.runtime.MutableState<String?>,
    doorOpenDialog: androidx.compose.runtime.MutableState<DoorOpenDialogState?>,
    octopusPaymentService: OctopusPaymentService,
    storeHID: String,
    groupId: Int,
    context: android.content.Context,
    cart: androidx.compose.runtime.MutableState<Map<Int, Int>>,
    isLoggedIn: Boolean,
    hasMemberDiscount: Boolean,
    memberDiscountRate: androidx.compose.runtime.MutableState<Int>,
    defaultPointsPer10Cents: androidx.compose.runtime.MutableState<Int>,
    useGatePassPoints: androidx.compose.runtime.MutableState<Boolean>,
    useHippoPoints: androidx.compose.runtime.MutableState<Boolean>
) {
    setIsOpeningDoor(isOpeningDoor, true)
    // A redemption works from redeemCart and the points used, while a purchase works from cart.
    if (step.isRedemption) {
        // The dialog is started before the open call, and both calls get the same doorOpenDialog
        // state.
        beginRedemptionDoorOpen(redemptionPointsUsed, redeemCart, products, vendingToken, doorOpenDialog)
        openRedemptionWithBalance(
            octopusPaymentService, storeHID, groupId, redeemCart,
            vendingToken, context, doorOpenDialog
        )
    } else {
        // Only purchases feed login, member discount and the points rate into the dialog setup.
        beginPurchaseDoorOpen(
            cart, products, isLoggedIn, hasMemberDiscount, memberDiscountRate,
            defaultPointsPer10Cents, vendingToken, doorOpenDialog
        )
        openPurchaseWithBalance(
            octopusPaymentService, storeHID, groupId, cart, vendingToken,
            useGatePassPoints, useHippoPoints, context, doorOpenDialog
        )
    }
    // The open calls are suspend functions, so this runs only after the chosen path has finished.
    setIsOpeningDoor(isOpeningDoor, false)
}
