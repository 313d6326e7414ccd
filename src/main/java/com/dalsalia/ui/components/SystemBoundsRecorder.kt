/*
 * Stores the reported bounds under MenuSection.SYSTEM in the shared snapshot map. Each call
 * overwrites the previous rectangle.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect

private class SystemBoundsRecorder(
    private val itemBounds: SnapshotStateMap<MenuSection, IntRect>,
) : (IntRect) -> Unit {
    override fun invoke(it: IntRect) {
        itemBounds[MenuSection.SYSTEM] = it
    }
}
