/*
 * Picks a vendor implementation by lowercased manufacturer name, falling back to GenericVendor for
 * any unmatched name.
 */
package com.dalsalia.vendor

import android.content.Context
import android.os.Build

fun createDeviceVendor(context: Context): DeviceVendor {
    val manufacturer = Build.MANUFACTURER.lowercase()
    return when (manufacturer) {
         "rockchip" -> RockchipVendor()
        "hzmct" -> HzmctVendor(context)
        else -> GenericVendor(context)
    }
}
