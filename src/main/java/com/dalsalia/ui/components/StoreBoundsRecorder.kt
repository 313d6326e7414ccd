/*
 * Stores the reported bounds under MenuSection.STORE in the shared snapshot map. Each call
 * replaces the previous rectangle.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect

private class StoreBoundsRecorder(
    private val itemBounds: SnapshotStateMap<MenuSection, IntRect>,
) : (IntRect) -> Unit {
    override fun invoke(it: IntRect) {
        itemBounds[MenuSection.STORE] = it
    }
}
