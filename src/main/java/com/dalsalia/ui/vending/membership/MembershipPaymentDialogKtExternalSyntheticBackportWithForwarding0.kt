/*
 * Declares an empty public class with no members or behaviour.
 */
package com.dalsalia.ui.vending.membership

class MembershipPaymentDialogKtExternalSyntheticBackportWithForwarding0
