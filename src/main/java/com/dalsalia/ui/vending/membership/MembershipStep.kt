/*
 * Each step is an immutable value; the phone steps carry the area code and number forward, and
 * code input also adds a retry time.
 */
package com.dalsalia.ui.vending.membership

// Membership apply/redeem flow
sealed interface MembershipStep {
    data object Intro : MembershipStep
    data object PhoneInput : MembershipStep                     // 輸入電話
    data class ChannelSelection(val areaCode: String, val phone: String) : MembershipStep
    data class CodeInput(val areaCode: String, val phone: String, val canRetryAt: Long) : MembershipStep
    data object RedemptionConfirm : MembershipStep
    data object Member : MembershipStep
}
