package com.dalsalia

import org.junit.Assert.assertTrue
import org.junit.Test

class VendingMemberTest : KioskHarness() {
    private var claimed = false
    private var token = ""

    private fun shows(text: String) = screen.lines().any { it.contains(text) }

    private fun vendingAnswer(path: String, body: String): String? = when (path.removePrefix("stores/S001/vending/")) {
        "channel-options?areaCode=852&phone=98765432" -> """{"SkipVerification":true}"""
        "send-code" -> sendCodeReply
        "sign-in" ->
            if (body.contains("\"Code\":\"4321\"")) """{"Success":true,"Token":"member","MaskedPhone":"9123****"}""".also { token = "member" }
            else if (body.contains("98765432")) """{"Success":true,"Token":"staff","MaskedPhone":"9876****"}""".also { token = "staff" }
            else """{"Success":false,"Message":"Invalid verification code","Token":""}"""
        "balance" ->
            if (token == "staff") """{"Success":true,"Balance":"5.00","MaskedPhone":"9876****","Points":0,"HippoPoints":0}"""
            else """{"Success":true,"Balance":"50.00","MaskedPhone":"9123****","Points":300,"HippoPoints":120}"""
        "coupons/claim" -> if (body.contains("3030")) { claimed = true; """{"Success":true,"Message":{"En":"Coupon claimed"},"UserCouponId":5}""" } else null
        "groups/10/coupons" -> if (claimed) """{"Coupons":[{"Id":5,"CouponId":1,"Name":"$3 off","Status":"unused"},{"Id":6,"CouponId":2,"Name":"10% off","Status":"unused"}]}""" else """{"Coupons":[]}"""
        "groups/10/coupons/preview" ->
            if (claimed) """{"HasCoupon":true,"UserCouponId":5,"CouponName":"$3 off","TotalAmount":"22.50","DiscountAmount":"3.00","FinalAmount":"19.50"}"""
            else """{"HasCoupon":false,"TotalAmount":"22.50","DiscountAmount":"0","FinalAmount":"22.50"}"""
        "groups/10/open" -> """{"Success":true,"OrderIds":[77],"OrderNos":["V0077"],"AmountDimes":195}"""
        "door-status/V0077" -> """{"Success":true,"DoorStatus":"locked"}"""
        else -> null
    }

    private fun checkOutWithPhone(vararg digits: String) = clickAll("Pay", "Sign in with phone", *digits, "Confirm")

    @Test
    fun membersSignInClaimACouponAndPayFromTheirBalance() {
        groupsReply = drinksGroup()
        answer = ::vendingAnswer
        launch()
        bind()
        clickAll("Vending: Drinks")
        assertTrue(screen.waitFor("Lemon tea"))
        repeat(2) {
            clickAll("Lemon tea")
            clickAll("Add to cart")
        }

        // A staff phone is signed in without a code; its balance is too small for the cart.
        checkOutWithPhone("9", "8", "7", "6", "5", "4", "3", "2")
        assertTrue(screen.waitFor("Member 9876****"))
        assertTrue(shows("Your balance is too low: please top up"))
        clickAll("Close (")

        // A member gets a code; a wrong one is refused, the right one signs in.
        checkOutWithPhone("9", "1", "2", "3", "4", "5", "6", "7")
        clickAll("Send code")
        assertTrue(screen.waitFor("Enter the verification code"))
        clickAll("0", "0", "0", "0", "Confirm")
        assertTrue(screen.waitFor("Invalid verification code"))
        clickAll("Close", "Back", "Sign in with phone", "9", "1", "2", "3", "4", "5", "6", "7", "Confirm", "Send code")
        assertTrue(screen.waitFor("Enter the verification code"))
        clickAll("4", "3", "2", "1", "Confirm")
        assertTrue(screen.waitFor("Balance: $ 50.00"))
        assertTrue(shows("GatePass points: 300"))
        assertTrue(screen.waitFor("Amount to pay: $ 22.50"))

        // A coupon claimed by its code lowers the total.
        clickAll("Choose a coupon", "Enter a coupon code")
        // The code field takes the focus a moment after it opens; a person types after that.
        Thread.sleep(500)
        screen.advance(500)
        screen.type("3030")
        clickAll("Claim")
        assertTrue(screen.waitFor("Amount to pay: $ 19.50"))
        assertTrue(shows("$3 off"))
        // Another pick is not sent, so the selection goes back to the coupon the server applied.
        clickAll("Coupon discount")
        val other = screen.boundsOf(Regex("10% off"))!!
        screen.tap(other.left - 24, other.center.y) // its radio button, left of the name
        waitUntil { !shows("Your coupons") }
        assertTrue(screen.waitFor("Coupon discount $3 off"))

        // Paying from the balance opens the doors; the result shows the items and the door's status.
        clickAll("Pay with balance")
        assertTrue(screen.waitFor("Payment successful"))
        assertTrue(shows("Lemon tea"))
        assertTrue(screen.waitFor("Door locked"))
        assertTrue(bodiesOf("stores/S001/vending/groups/10/open").single().contains(""""StoreProductId":102,"Quantity":2"""))
    }
}
