package com.dalsalia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import com.dalsalia.utils.capture.RecordingStore

class VendingGuestPaymentTest : KioskHarness() {
    private var octopusOrders = 0
    private var qrOrders = 0

    private fun shows(text: String) = screen.lines().any { it.contains(text) }

    private fun vendingAnswer(path: String, body: String): String? = when (path.removePrefix("stores/S001/vending/")) {
        // The second Octopus order costs more than the reader's card holds.
        "groups/10/checkout" ->
            if (body.contains("\"octopus\"")) (++octopusOrders).let { n -> """{"Success":true,"OrderId":3$n,"OrderNo":"V003$n","AmountDimes":${if (n == 1) 250 else 60000}}""" }
            else (++qrOrders).let { n -> """{"Success":true,"OrderId":4$n,"OrderNo":"V004$n","AmountDimes":250,"QrCode":"http://127.0.0.1/pay/4$n"}""" }
        "orders/31/confirm-octopus" -> """{"Success":true}"""
        "orders/41" -> """{"Success":true,"Order":{"Status":"completed"}}"""
        "orders/42" -> """{"Success":true,"Order":{"Status":"expired"}}"""
        "orders/32/cancel", "orders/42/cancel" -> """{"Success":true}"""
        "door-status/V0031", "door-status/V0041" -> """{"Success":true,"DoorStatus":"opened"}"""
        // The session's clip: the upload form, the upload itself, then its name saved.
        "orders/V0031/recording-upload" -> """{"Success":true,"Url":"${backend.url("/uploads")}","Form":{"key":"clips/V0031.mp4"}}"""
        "/uploads" -> ""
        "orders/V0031/recording" -> """{"Success":true}"""
        else -> null
    }

    private fun checkOut(skip: String) {
        clickAll("Lemon tea", "Add to cart", "Pay", skip)
    }

    @Test
    fun guestsPayByOctopusCardOrQrCode() {
        groupsReply = drinksGroup()
        answer = ::vendingAnswer
        launch()
        bind()
        clickAll("Vending: Drinks")
        assertTrue(screen.waitFor("Lemon tea"))

        // The reader's card pays; the server confirms and the receipt shows the deduction.
        checkOut("Skip sign-in and pay by Octopus")
        assertTrue(screen.waitFor("Payment successful"))
        assertTrue(shows("Amount deducted"))
        assertTrue(bodiesOf("stores/S001/vending/orders/31/confirm-octopus").single().contains("\"TransactionValue\":250"))
        assertTrue(bodiesOf("stores/S001/vending/groups/10/checkout").single().contains("\"ScreenRecordingName\":\"recording_"))
        clickAll("Closes in")
        // The session's recording is uploaded and saved; none is left pending.
        waitUntil { bodiesOf("stores/S001/vending/orders/V0031/recording").size == 1 }
        assertTrue(bodiesOf("stores/S001/vending/orders/V0031/recording").single().contains("clips/V0031.mp4"))
        assertTrue(requests.any { it.startsWith("/uploads ") && it.contains("filename=\"recording_") })
        waitUntil { RecordingStore.get(RuntimeEnvironment.getApplication()).pendingCount() == 0 }

        // A card that can't pay is given up: the order is cancelled.
        checkOut("Skip sign-in and pay by Octopus")
        assertTrue(screen.waitFor("Insufficient value on card"))
        clickAll("Cancel")
        waitUntil { bodiesOf("stores/S001/vending/orders/32/cancel").size == 1 }

        // A QR order paid on the server opens the doors; an expired one is cancelled.
        clickAll("Pay", "pay by QR code (Alipay)")
        assertTrue(screen.waitFor("Payment successful"))
        assertTrue(screen.waitFor("Door open"))
        clickAll("Closes in")
        checkOut("pay by QR code (WeChat Pay)")
        waitUntil { bodiesOf("stores/S001/vending/orders/42/cancel").size == 1 }
        assertEquals(2, bodiesOf("stores/S001/vending/groups/10/checkout").count { !it.contains("octopus") })
    }
}
