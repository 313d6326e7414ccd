/*
 * Records the measured bounds of the CABINET menu item in the shared snapshot map, replacing any
 * earlier entry.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect

private class MainMenuRootContent6(private val itemBounds: SnapshotStateMap<MenuSection, IntRect>) : (IntRect) -> Unit {
    override fun invoke(it: IntRect): Unit = run {
				itemBounds[MenuSection.CABINET] = it
			}
}
