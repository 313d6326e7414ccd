/*
 * Tap states are connecting, tapping, or failed with a message; none marks success.
 */
package com.dalsalia.ui.vending.octopus

// Octopus tap
sealed interface TapState {
    object Connecting : TapState
    object Tapping : TapState
    data class Failed(val message: String) : TapState
}
