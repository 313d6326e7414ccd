package com.dalsalia

/**
 * Every screen is a stateless singleton object, so states compare by identity and an exhaustive
 * when must handle each subclass.
 */
sealed class ScreenState {
    object Loading : ScreenState()                  // Waiting
    object StationSelection : ScreenState()         // Select Device
    object ModeSelection : ScreenState()            // Kiosk Mode Selection
    object Binding : ScreenState()                  // Bind
    object Verification : ScreenState()             // Verification
    object PhoneInput : ScreenState()               // Guest Phone Input
    object GateCheck : ScreenState()                // Gate Check
    object PackageScan : ScreenState()              // Package Scan
    object GateOpen : ScreenState()                 // Gate Open
    object VendingProducts : ScreenState()          // Vending Product Catalog
}
