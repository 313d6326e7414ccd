/*
 * Stores the reported bounds under MenuSection.OCTOPUS in the shared snapshot map. Each call
 * overwrites the previous rectangle.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect

private class OctopusBoundsRecorder(
    private val itemBounds: SnapshotStateMap<MenuSection, IntRect>,
) : (IntRect) -> Unit {
    override fun invoke(it: IntRect) {
        itemBounds[MenuSection.OCTOPUS] = it
    }
}
