package com.dalsalia.viewmodel

/**
 * Screen state for access control gate
 */
sealed class ScreenState {
    /**
     * Each state is a singleton object, so `is` or `==` identifies it.
     */
    object PhoneInput : ScreenState()
    object Verification : ScreenState()
    object Loading : ScreenState()
    object GateOpen : ScreenState()
    object Binding : ScreenState()
    object GateCheck : ScreenState()
}
