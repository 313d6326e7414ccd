/*
 * Stores the reported bounds under MenuSection.QRCODE in the shared snapshot map. A later call
 * replaces the earlier rectangle.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect

private class QrCodeBoundsRecorder(
    private val itemBounds: SnapshotStateMap<MenuSection, IntRect>,
) : (IntRect) -> Unit {
    override fun invoke(it: IntRect) {
        itemBounds[MenuSection.QRCODE] = it
    }
}
