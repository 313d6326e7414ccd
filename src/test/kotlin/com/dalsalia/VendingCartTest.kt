package com.dalsalia

import org.junit.Assert.assertTrue
import org.junit.Test

class VendingCartTest : KioskHarness() {
    private fun shows(text: String) = screen.lines().any { it.contains(text) }

    /** Touches [text] as a finger would: the screen counts it as use. */
    private fun touch(text: String) {
        assertTrue(text, screen.waitFor(text) && screen.tap(text))
        screen.advance(300)
    }

    /** Opens a product's detail from its card and adds it there. */
    private fun addFromDetail(name: String) {
        touch(name)
        assertTrue(screen.waitFor("Cancel (30)"))
        touch("Add to cart")
    }

    @Test
    fun productsShowWithMemberPricesAndTheCartKeepsToTheStockUntilLeftIdle() {
        groupsReply = drinksGroup()
        storeReply = storeReply.replace("\"PageTimeout\":60", "\"PageTimeout\":8")
        launch()
        bind()
        clickAll("Vending: Drinks")
        assertTrue(screen.waitFor("Lemon tea"))
        assertTrue(shows("Member price $ 7.20"))
        assertTrue(shows("Member price $ 11.25"))

        // Lemon tea has a stock of 2: a third add changes nothing. Coffee has none.
        repeat(3) { addFromDetail("Lemon tea") }
        addFromDetail("Coffee")
        touch("Cancel (")
        assertTrue(shows("Total: $ 25.00"))
        assertTrue(shows("Member price: $ 22.50"))

        // The cart sheet adds and removes.
        touch("Cart")
        assertTrue(screen.waitFor("Clear cart"))
        touch("-")
        assertTrue(shows("Total: $ 12.50"))
        touch("+")
        assertTrue(shows("Total: $ 25.00"))
        touch("Close")

        // Left alone for the page timeout, the cart empties.
        waitUntil { shows("Total: $ 0.00") }
    }
}
