/*
 * Records the measured bounds of the DEVICE menu item in the shared snapshot map, replacing any
 * earlier entry.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntRect

private class MainMenuRootContent4(private val itemBounds: SnapshotStateMap<MenuSection, IntRect>) : (IntRect) -> Unit {
    override fun invoke(it: IntRect): Unit = run {
				itemBounds[MenuSection.DEVICE] = it
			}
}
