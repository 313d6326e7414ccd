/*
 * Names the two vending tabs, buying and redeeming.
 */
package com.dalsalia.ui.vending

internal enum class VendingTab { Buy, Redeem }
