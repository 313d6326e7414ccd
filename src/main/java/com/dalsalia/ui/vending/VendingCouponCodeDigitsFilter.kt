/*
 * Builds a change handler that stores the code only when every character is a digit; empty text
 * also passes.
 */
package com.dalsalia.ui.vending

import androidx.compose.runtime.MutableState

fun VendingCouponCodeDigitsFilter(couponCode: MutableState<String>): (String) -> Unit =
    { v ->
        if (v.all { it.isDigit() }) setCouponCode(couponCode, v)
    }
