package com.dalsalia.ui.vending

/** Amount (in dimes) to credit on the tapped card; [isRedemption] marks a redemption top-up. */
private data class TopupTapCard(val amountDimes: Long, val isRedemption: Boolean = false)
