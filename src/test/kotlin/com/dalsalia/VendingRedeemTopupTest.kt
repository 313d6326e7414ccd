/*
 * Drives the vending screen through three purchases against a scripted server: a points redemption
 * within the member's points, a redemption short of points whose shortfall is topped up by
 * Octopus, and a balance purchase topped up by Octopus. vendingAnswer strips the store's vending
 * prefix from each request path and maps what is left to a canned JSON reply. The previews counter
 * makes the first and the second redemption preview answer differently. The last check reads every
 * body sent to the open endpoint in order, so the three steps must run in this sequence.
 */
package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VendingRedeemTopupTest : KioskHarness() {
    /**
     * Counts redemption preview requests: only the first sees enough points, and every later one
     * is short.
     */
    private var previews = 0

    private fun vendingAnswer(path: String, body: String): String? = when (path.removePrefix("stores/S001/vending/")) {
        "channel-options?areaCode=852&phone=98765432" -> """{"SkipVerification":true}"""
        "sign-in" -> """{"Success":true,"Token":"staff","MaskedPhone":"9876****"}"""
        "balance" -> """{"Success":true,"Balance":"5.00","Points":100,"HippoPoints":0}"""
        // The first redemption is within the points; the second is 100 points short, $1.00 to pay.
        "groups/10/redemption/preview" ->
            if (++previews == 1) """{"Success":true,"CanRedeem":true,"TotalPointsCost":80,"Points":100,"GatePassPointsUsed":80}"""
            else """{"Success":true,"CanRedeem":false,"ShortfallAllowed":true,"TotalPointsCost":80,"Points":0,"MissingPoints":80,"ShortfallAmount":"1.00"}"""
        "topup" -> """{"Success":true,"Balance":"6.00","OrderNo":"T1"}"""
        "groups/10/coupons" -> """{"Coupons":[]}"""
        "groups/10/coupons/preview" -> """{"HasCoupon":false,"TotalAmount":"11.25","DiscountAmount":"0","FinalAmount":"11.25"}"""
        "groups/10/open" -> """{"Success":true,"OrderIds":[51],"OrderNos":["V0051"],"AmountDimes":0}"""
        "door-status/V0051" -> """{"Success":true,"DoorStatus":"opened"}"""
        else -> null
    }

    /**
     * Types the phone that channel-options marks SkipVerification, so no code is asked for. The
     * sign-in answer is the same for any body.
     */
    private fun signInAsStaff() = clickAll("9", "8", "7", "6", "5", "4", "3", "2", "Confirm")

    @Test
    fun redemptionsAndTopUpsByOctopusOpenTheDoors() {
        groupsReply = drinksGroup()
        answer = ::vendingAnswer
        launch()
        bind()
        clickAll("Vending: Drinks")
        assertTrue(screen.waitFor("Lemon tea"))

        // Within the member's points the redemption opens at once.
        clickAll("Redeem", "Water", "Add to cart", "Redeem")
        signInAsStaff()
        assertTrue(screen.waitFor("Points required: 80"))
        clickAll("Redeem")
        assertTrue(screen.waitFor("Door open"))
        clickAll("Closes in")

        // Short of points, the shortfall is paid by Octopus: topped up, then redeemed.
        clickAll("Water", "Add to cart", "Redeem")
        signInAsStaff()
        assertTrue(screen.waitFor("Shortfall: $ 1.00"))
        clickAll("Top up with Octopus")
        assertTrue(screen.waitFor("Door open"))
        // The top-up body carries the shortfall as its Amount, written "1.0" where the preview
        // reply gave "1.00".
        assertTrue(bodiesOf("stores/S001/vending/topup").single().contains(""""Amount":"1.0""""))
        clickAll("Closes in")

        // A member's balance too small for the cart is topped up by Octopus, then the doors open.
        clickAll("Buy", "Lemon tea", "Add to cart", "Pay", "Sign in with phone")
        signInAsStaff()
        assertTrue(screen.waitFor("Your balance is too low"))
        clickAll("Top up with Octopus")
        assertTrue(screen.waitFor("Payment successful"))
        val opens = bodiesOf("stores/S001/vending/groups/10/open")
        // Three opens in order: the two redemptions are flagged IsRedemption, and the balance
        // purchase is not. Changing the order of the steps changes this list.
        assertEquals(listOf(true, true, false), opens.map { it.contains("\"IsRedemption\":true") })
    }
}
