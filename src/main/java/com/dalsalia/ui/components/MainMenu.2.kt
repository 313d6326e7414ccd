package com.dalsalia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntRect

// This file is one excerpt of the MainMenu file's declarations. It holds the small
// state accessors used by the main menu and the composable that draws one section entry.
// Members used here but declared elsewhere in the file:
//   @Composable private fun MenuItem(label: String, enabled: Boolean, color: Color = ..., checked: Boolean? = null,
//       expandable: Boolean, selected: Boolean, onClick: () -> Unit)

private fun readMenuFlag1(state: MutableState<Boolean>): Boolean = state.value
/**
 * Reading value during composition makes the caller recompose when a paired writer changes it.
 */
private fun writeMenuFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Null passes through unchanged, so callers must handle three states.
 */
private fun readMenuFlag4(state: MutableState<Boolean?>): Boolean? = state.value
private fun readMenuFlag7(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuText10(state: MutableState<TextFieldValue>): TextFieldValue = state.value
private fun readMenuFlag14(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag15(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuName17(state: MutableState<String?>): String? = state.value
private fun readMenuFlag20(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag21(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuFlag23(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag24(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuFlag26(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag27(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Null here means no section is open, the same value onSelect(null) sets.
 */
private fun readMenuSection29(state: MutableState<MenuSection?>): MenuSection? = state.value

private fun readMenuName33(state: MutableState<String?>): String? = state.value

private fun readMenuFlag37(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag38(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuFlag40(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag41(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuName43(state: MutableState<String?>): String? = state.value

private fun readMenuFlag46(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag47(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Draws one expandable section row. A null selected means no section is open, so no row is
 * highlighted.
 */
@Composable
private fun SectionEntry(
    label: String,
    type: MenuSection,
    selected: MenuSection?,
    onSelect: (MenuSection?) -> Unit,
    onBounds: (IntRect) -> Unit,
) {
    // The Box exists so the reported bounds are exactly this entry's slot in the root layout.
    Box(
        modifier = Modifier.onGloballyPositioned { coords ->
            val r = coords.boundsInRoot()
            // Float bounds are truncated toward zero, so 10.7 becomes 10. This callback runs after
            // every layout pass that moves the entry, so onBounds may get the same rectangle many
            // times.
            onBounds(IntRect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()))
        }
    ) {
        // Tapping the open section closes it; tapping another one opens that one.
        MenuItem(label, true, expandable = true, selected = selected == type, onClick = {
            onSelect(if (selected == type) null else type)
        })
    }
}
