package com.dalsalia.ui.vending

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalsalia.hardware.octopus.OctopusReader

private suspend fun displayOctopusImage(
    reader: OctopusReader,
    currentOctopusDisplayImage: MutableState<String?>,
) {
    // A display failure is only logged and does not reach the caller.
    reader.displayImage(vendingOctopusDisplayImage(currentOctopusDisplayImage))
        .onFailure { error ->
            Log.e("VendingProductsScreen", "displayImage failed: ${error.message}")
        }
}
