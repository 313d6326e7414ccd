/*
 * Sealed, so any exhaustive when over Phase covers exactly Loading and ShowingQr.
 */
package com.dalsalia.ui.vending

internal sealed interface Phase {
    data object Loading : Phase
    data object ShowingQr : Phase
}
