/*
 * Shows a network status dialog that closes itself after a ten-second countdown, and has a hidden
 * tap on its title that opens a TOTP entry dialog leading to maintenance mode. The status text and
 * colour come from the signal percentage, and the connection and binding flags choose which text
 * applies. The countdown loop and the TOTP flag share state: the loop stops counting while the
 * TOTP dialog is open. A successful TOTP entry dismisses this dialog and then calls
 * onEnterMaintenanceMode.
 */
package com.dalsalia.ui.components.topbar

import androidx.annotation.StringRes
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.R
import com.dalsalia.ui.components.AppDialog
import kotlinx.coroutines.delay

@Composable
fun NetworkStatusDialog(
    percentage: Int,
    latencyMs: Double,
    storeHID: String?,
    isConnected: Boolean,
    isBound: Boolean,
    onDismiss: () -> Unit,
    onEnterMaintenanceMode: () -> Unit
) {
    // Starts at 10 and is shown on the close button; when it reaches 0 the loop ends and onDismiss
    // runs.
    var countdown by remember { mutableIntStateOf(10) }
    var showTotpDialog by remember { mutableStateOf(false) }
    // Lets the tap handler and the TOTP block read the newest storeHID passed in on later
    // recompositions.
    val currentStoreHID by rememberUpdatedState(storeHID)

    // Auto-dismiss after 10 seconds; countdown pauses while the TOTP dialog is open
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts only once. It still wakes every second while the TOTP
        // dialog is open but skips the decrement. If the TOTP dialog opens at 6, the count stays
        // at 6 and resumes from there once it closes.
        while (countdown > 0) {
            delay(1000L)
            if (!showTotpDialog) {
                countdown--
            }
        }
        onDismiss()
    }

    // Depends only on percentage: 80 gives green, 30 gives amber and 10 gives red.
    val statusColor = when {
        percentage >= 75 -> Color(0xFF4CAF50)
        percentage >= 25 -> Color(0xFFFFB300)
        else -> Color(0xFFF44336)
    }

    // Determine status text - check isConnected first, then percentage
    val statusTextRes = when {
        // Connected uses the percentage tiers. If not connected, an unbound device with a positive
        // percentage shows the unbound text; anything else shows disconnected. For example, not
        // connected, bound and 60 shows disconnected.
        isConnected -> getStatusTextRes(percentage)
        !isBound && percentage > 0 -> R.string.network_unbound
        else -> R.string.network_disconnected
    }

    AppDialog(onDismissRequest = onDismiss) {
        Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = MaterialTheme.shapes.medium
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = stringResource(R.string.network_status),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.pointerInput(currentStoreHID) {
                    detectTapGestures {
                        if (currentStoreHID != null) {
                            showTotpDialog = true
                        }
                    }
                }
            )
            
            Text(
                text = stringResource(statusTextRes),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                color = statusColor
            )
            
            Text(
                text = if (percentage > 0) {
                    stringResource(R.string.network_latency, latencyMs)
                } else {
                    stringResource(R.string.network_latency_na)
                },
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            Text(
                text = stringResource(R.string.network_strength, percentage),
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            // Shown whenever the device is unbound, in addition to the status line above.
            if (!isBound) {
                Text(
                    text = stringResource(R.string.network_unbound),
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.close_countdown, countdown))
                }
            }
        }
        }
    }
    
    // A local copy is used because the delegated property cannot be smart-cast to non-null.
    val totpStoreHID = currentStoreHID
    if (showTotpDialog && totpStoreHID != null) {
        TotpInputDialog(
            storeHID = totpStoreHID,
            onDismiss = { showTotpDialog = false },
            onSuccess = {
                showTotpDialog = false
                onDismiss()
                onEnterMaintenanceMode()
            }
        )
    }
}

/**
 * Maps the percentage to tiers: 75 and up, 50–74, 25–49 and 1–24. Zero or a negative value counts
 * as disconnected, so 50 gives good and 24 gives poor.
 */
@StringRes
fun getStatusTextRes(percentage: Int): Int {
    return when {
        percentage >= 75 -> R.string.network_excellent
        percentage >= 50 -> R.string.network_good
        percentage >= 25 -> R.string.network_fair
        percentage > 0 -> R.string.network_poor
        else -> R.string.network_disconnected
    }
}
