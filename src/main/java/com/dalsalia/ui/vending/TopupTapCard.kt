package com.dalsalia.ui.vending

/** Amount (in dimes) to credit on the tapped card; [isRedemption] marks a redemption top-up. */
internal data class TopupTapCard(val amountDimes: Long, val isRedemption: Boolean = false)
