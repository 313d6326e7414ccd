/*
 * Passes an entered code to onVerifyCode, together with the area code and phone held by the
 * current CodeInput step.
 */
package com.dalsalia.ui.vending.membership

internal class CodeVerifyAction(
    private val onVerifyCode: (String, String, String) -> Unit,
    private val currentStep: MembershipStep,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Throws ClassCastException if currentStep is not a CodeInput.
        onVerifyCode(
                            (currentStep as MembershipStep.CodeInput).areaCode,
                            (currentStep as MembershipStep.CodeInput).phone,
                            p1
                        )
    }
}
