/*
 * Enumerates the three payment methods known to the vending UI code.
 */
package com.dalsalia.ui.vending

enum class PaymentMethod { OCTOPUS, ALIPAY, WECHAT }
