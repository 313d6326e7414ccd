/*
 * Renders a row of four equal-width device action buttons: install or cancel, open, close and
 * reboot. The caller owns all state. The flags only decide which buttons are enabled and what the
 * first one says, and every click is passed to a caller-supplied lambda. A non-null
 * downloadProgress means a download is running and turns the first button into a cancel control.
 */
package com.dalsalia.ui.binding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every button is disabled while isProcessing or isLoading is true. isInstallingApk disables the
 * first button only when no download is running. For example, isInstallingApk=true with
 * downloadProgress=40 leaves it enabled, showing "40%", and a click cancels.
 */
@Composable
fun DeviceControlSection(
    isProcessing: Boolean,
    isLoading: Boolean,
    isInstallingApk: Boolean,
    isInstalling: Boolean,
    downloadProgress: Int?,
    onInstallApk: () -> Unit,
    onCancelDownload: () -> Unit,
    onOpenDoor: () -> Unit,
    onCloseDoor: () -> Unit,
    onReboot: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The row takes 90% of the available width, and weight(1f) on each button splits that width
    // evenly four ways.
    Row(modifier = modifier.fillMaxWidth(0.9f), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        // Starts the APK install, or cancels the download while one is in progress.
        Button(
            onClick = { if (downloadProgress != null) onCancelDownload() else onInstallApk() },
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            enabled = !isProcessing && !isLoading && (downloadProgress != null || !isInstallingApk),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
        ) {
            // isInstalling outranks progress, so "Installing" can show while a click still
            // cancels. Progress is printed unclamped, so 40 becomes "40%".
            when { isInstalling -> Text("Installing", fontSize = 10.sp); downloadProgress != null -> Text("$downloadProgress%", fontSize = 10.sp); else -> Text("Install", fontSize = 10.sp) }
        }
        // Open, Close and Reboot use only the shared gate and ignore install state, so they stay
        // usable during a download.
        Button(onClick = onOpenDoor, modifier = Modifier.weight(1f).padding(horizontal = 4.dp), enabled = !isProcessing && !isLoading, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)) { Text("Open", fontSize = 10.sp) }
        Button(onClick = onCloseDoor, modifier = Modifier.weight(1f).padding(horizontal = 4.dp), enabled = !isProcessing && !isLoading, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)) { Text("Close", fontSize = 10.sp) }
        Button(onClick = onReboot, modifier = Modifier.weight(1f).padding(horizontal = 4.dp), enabled = !isProcessing && !isLoading, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)) { Text("Reboot", fontSize = 10.sp) }
    }
}
