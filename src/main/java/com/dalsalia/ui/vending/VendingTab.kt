package com.dalsalia.ui.vending

/**
 * Declaration order sets ordinals and entries order: Buy is 0, Redeem is 1.
 */
private enum class VendingTab { Buy, Redeem }
