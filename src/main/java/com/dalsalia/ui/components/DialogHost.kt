package com.dalsalia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.snapshotFlow

/**
 * Renders registered dialogs in id order. [ProvideDialogHost] draws the app
 * content first and this host after it in the same Box, so dialogs paint above
 * the content.
 */

/** Height reserved for the bottom bar. */
val DialogBottomBarReservedHeight: Dp = 64.dp

val LocalDialogHost = staticCompositionLocalOf<DialogHostState?> { null }

/**
 * Suspends while any dialog is open; returns at once when the host is null
 * or has no dialogs.
 */
suspend fun DialogHostState?.pauseWhileDialogsShowing() {
    val host = this ?: return
    if (!host.hasDialogs) return
    // Completes only once the map is empty, so it also waits for dialogs opened while suspended.
    snapshotFlow { host.entries.isEmpty() }.first { it }
}

@Composable
fun DialogHost(state: DialogHostState) {
    // Ids grow with each registration, so newer dialogs compose later and paint on top.
    val ordered = state.entries.entries.sortedBy { it.key }
    ordered.forEach { (id, content) ->
        key(id) {
            content()
        }
    }
}

@Composable
fun ProvideDialogHost(content: @Composable () -> Unit) {
    val dialogHostState = remember { DialogHostState() }
    CompositionLocalProvider(LocalDialogHost provides dialogHostState) {
        Box(modifier = Modifier.fillMaxSize()) {
            content()
            DialogHost(dialogHostState)
        }
    }
}
