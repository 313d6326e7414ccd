package com.dalsalia.ui.vending

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dalsalia.hardware.octopus.OctopusReader

/** Shows the current image on the Octopus reader, logging any failure. */
internal suspend fun displayOctopusImage(reader: OctopusReader, currentOctopusDisplayImage: MutableState<String>) {
    val image = currentOctopusDisplayImage.value
    // The image is read once here, and failures are only logged, so the caller carries on either
    // way.
    reader.displayImage(image).fold(
        onSuccess = {},
        onFailure = { error -> Log.e("VendingProductsScreen", "displayImage failed: ${error.message}") }
    )
}
