/*
 * Draws a four-bar signal indicator whose fill and colour come from a latency-to-percentage curve.
 * It uses the socket latency while connected and the HTTP ping latency otherwise. Connection state
 * and both latencies are collected from the provider in the composition local, with disconnected
 * and zero-latency fallbacks when no provider is present. Tapping the bars opens a status dialog,
 * and while the dialog is open the provider is asked for fast pings.
 */
package com.dalsalia.ui.components.topbar

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dalsalia.LocalNetworkStateProvider
import com.dalsalia.network.ConnectionState
import kotlin.math.exp

/**
 * Maps latency onto an exponential decay, e^(-ms/400) × 100, truncated to an integer: 200 ms gives
 * 60.6 → 60, 400 ms gives 36.8 → 36, and anything above about 1842 ms falls below 1 and truncates
 * to 0. Disconnected always gives 0, and zero or negative latency gives 100.
 */
fun latencyToPercentage(latencyMs: Double, isConnected: Boolean): Int {
    if (!isConnected) return 0
    if (latencyMs <= 0) return 100
    val x = (-latencyMs) / 400.0
    val percentage = exp(x) * 100.0
    return percentage.toInt().coerceIn(0, 100)
}

@Composable
fun NetworkIndicator(
    modifier: Modifier = Modifier,
    storeHID: String? = null,
    onEnterMaintenanceMode: () -> Unit = {}
) {

    val networkStateProvider = LocalNetworkStateProvider.current
    // Without a provider, the remembered fallbacks leave the indicator at 0 percent, so it shows
    // the X.
    val connectionState = networkStateProvider?.connectionState?.collectAsState()
        ?: remember { mutableStateOf(ConnectionState.Disconnected) }
    val latency = networkStateProvider?.latency?.collectAsState()
        ?: remember { mutableStateOf(0.0) }
    val httpPingLatency = networkStateProvider?.httpPingLatency?.collectAsState()
        ?: remember { mutableStateOf(0.0) }

    val isConnected = connectionState.value == ConnectionState.Connected
    val hasStoreHID = storeHID != null

    // Socket latency wins while connected; otherwise a positive HTTP ping latency still yields
    // bars, and a zero HTTP reading means no signal.
    val networkPercentage = when {
        isConnected -> latencyToPercentage(latency.value, true)
        httpPingLatency.value > 0.0 -> latencyToPercentage(httpPingLatency.value, true)
        else -> 0
    }

    var showNetworkStatusDialog by remember { mutableStateOf(false) }

    // Control fast ping polling based on dialog visibility
    LaunchedEffect(showNetworkStatusDialog) {
        // Keyed on the dialog flag, so this reruns on every open and close, switching fast pinging
        // on and off. It also runs once with false on first composition.
        networkStateProvider?.setFastPing?.invoke(showNetworkStatusDialog)
    }

    // Thresholds applied to the percentage: 75 or more needs roughly 115 ms or less. For example,
    // 150 ms gives 68, which means three amber bars.
    val (filledBarCount, networkColor) = when {
        networkPercentage >= 75 -> 4 to Color(0xFF4CAF50)
        networkPercentage >= 50 -> 3 to Color(0xFFFFB300)
        networkPercentage >= 25 -> 2 to Color(0xFFFFB300)
        networkPercentage > 0 -> 1 to Color(0xFFF44336)
        else -> 0 to Color(0xFFF44336)
    }

    val inactiveColor = Color.Gray.copy(alpha = 0.3f)

    val barCount = 4
    val barWidth = 4.dp
    val barSpacing = 2.dp
    val barHeights = listOf(6.dp, 10.dp, 14.dp, 18.dp)

    // 4 × 4 dp plus 3 × 2 dp gaps gives 22 dp wide; the tallest bar sets the 18 dp height.
    val totalWidth = (barWidth * barCount) + (barSpacing * (barCount - 1))
    val totalHeight = barHeights.last()

    // Bars indicator
    Box(
        modifier = modifier
            .width(totalWidth)
            .height(totalHeight)
            .pointerInput(Unit) {
                // The tap handler only sets the flag; the dialog itself is composed at the end of
                // this function.
                detectTapGestures(
                    onTap = {
                        showNetworkStatusDialog = true
                    }
                )
            },
        contentAlignment = Alignment.BottomStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val barWidthPx = barWidth.toPx()
            val barSpacingPx = barSpacing.toPx()

            for (i in 0 until barCount) {
                val barHeight = barHeights[i].toPx()
                // Bars step 6 dp to the right and are bottom-aligned by subtracting their height,
                // so they rise from left to right.
                val x = i * (barWidthPx + barSpacingPx)
                val y = size.height - barHeight

                // The leftmost filledBarCount bars take the quality colour; the rest stay faint
                // grey.
                drawRoundRect(
                    color = if (i < filledBarCount) networkColor else inactiveColor,
                    topLeft = Offset(x, y),
                    size = Size(barWidthPx, barHeight),
                    cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                )
            }

            // If there's no connection or latency, show X
            if (networkPercentage == 0) {
                val xColor = Color(0xFFF44336) // Red color for X
                val strokeWidth = 2.dp.toPx()
                // Sized from the smaller side: 18 dp minus two stroke widths is 14 dp, so each arm
                // reaches 0.6 × 7 = 4.2 dp from the centre, over the grey bars.
                val xSize = minOf(size.width, size.height) - (strokeWidth * 2)
                val centerX = size.width / 2f
                val centerY = size.height / 2f
                val lineLength = (xSize / 2f) * 0.6f

                // Draw X shape (two diagonal lines)
                drawLine(
                    color = xColor,
                    start = Offset(centerX - lineLength, centerY - lineLength),
                    end = Offset(centerX + lineLength, centerY + lineLength),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = xColor,
                    start = Offset(centerX + lineLength, centerY - lineLength),
                    end = Offset(centerX - lineLength, centerY + lineLength),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
            }
        }
    }

    if (showNetworkStatusDialog) {
        // Uses the same source choice as the bars, but when disconnected it passes the HTTP value
        // even if it is zero.
        val latencyValue = if (isConnected) latency.value else httpPingLatency.value
        // isBound reflects only whether a storeHID was supplied. The maintenance callback closes
        // the dialog before calling the parent's handler, which also turns fast pinging off.
        NetworkStatusDialog(
            percentage = networkPercentage,
            latencyMs = latencyValue,
            storeHID = storeHID,
            isConnected = isConnected,
            isBound = hasStoreHID,
            onDismiss = { showNetworkStatusDialog = false },
            onEnterMaintenanceMode = {
                showNetworkStatusDialog = false
                onEnterMaintenanceMode()
            }
        )
    }
}
