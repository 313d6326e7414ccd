/*
 * Shows a dialog that reads text from a serial device and displays the reader's connection status
 * and the text it has collected. One SerialPortReader is opened on /dev/ttyS2 at 9600 baud. It is
 * started once after the dialog first appears, stopped by every close action, and disposed when
 * the dialog leaves composition. What the card shows and which buttons appear are chosen from
 * reader.status and reader.data as read during composition. Retry restarts the same reader, and
 * Clear empties its collected data.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.R
import com.dalsalia.hardware.SerialPortReader
import com.dalsalia.hardware.SerialPortStatus

@Composable
fun QRCodeReaderDialog(
    onDismiss: () -> Unit
) {
    // remember keeps a single reader across recompositions; without it, each recomposition would
    // build a new reader that was never started or disposed.
    val reader = remember { SerialPortReader("/dev/ttyS2", 9600) }
    // Keyed on Unit, this effect is set up once, and its onDispose releases the reader whenever
    // the dialog leaves composition, even if no close action ran.
    DisposableEffect(Unit) {
        onDispose {
            reader.dispose()
        }
    }

    // Keyed on Unit, this starts reading once after the first composition; recompositions do not
    // start the reader again.
    LaunchedEffect(Unit) {
        reader.start()
    }

    // Each close path stops the reader before calling onDismiss: this request handler and both
    // Close buttons.
    AppDialog(
        onDismissRequest = {
            reader.stop()
            onDismiss()
        },
        content = {
            Card(
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = stringResource(R.string.qr_code_reader_title),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    // Status messages
                    when (val status = reader.status){
                        // Disconnected shares the Connecting spinner and text, so a reader that
                        // has not opened the port yet looks the same as one that is connecting.
                        SerialPortStatus.Connecting,
                        SerialPortStatus.Disconnected -> {
                            CircularProgressIndicator()
                            Text(stringResource(R.string.qr_code_connecting))
                        }
                        is SerialPortStatus.Error -> {
                            // Only the message text is shown here; Retry and Close for this state
                            // come from the button row below.
                            Text(
                                text = status.message,
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center
                            )
                        }
                        SerialPortStatus.Reading -> {
                            // In Reading with no data yet, a spinner and the waiting text are
                            // shown instead of an empty text box.
                            if (reader.data.isEmpty()) {
                                CircularProgressIndicator()
                                Text(text = stringResource(R.string.qr_code_waiting))
                            } else {
                                // The scroll state is remembered only inside this branch, so it
                                // starts again at the top once Clear empties the data and the
                                // branch is left.
                                val scrollState = rememberScrollState()
                                // Keyed on the data string, this relaunches on every change and
                                // scrolls to the bottom, so the newest text stays in view.
                                LaunchedEffect(reader.data) {
                                    scrollState.animateScrollTo(scrollState.maxValue)
                                }

                                // heightIn caps the box at 200dp; longer text scrolls inside it
                                // rather than growing the card.
                                Text(
                                    text = reader.data,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 200.dp)
                                        .verticalScroll(scrollState)
                                        .padding(8.dp),
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily.Monospace,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        else -> {}
                    }

                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.End,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // On Error, Retry calls start() again on the same reader instance, without
                        // calling stop() first.
                        if (reader.status is SerialPortStatus.Error) {
                            Button(onClick = { reader.start() }) {
                                Text(stringResource(R.string.retry))
                            }
                            TextButton(onClick = {
                                reader.stop()
                                onDismiss()
                            }) {
                                Text(stringResource(R.string.close))
                            }
                        } else {
                            // Clear appears only when data is non-empty, so it is hidden while
                            // waiting and again right after a clear.
                            if (reader.data.isNotEmpty()) {
                                TextButton(onClick = { reader.clear() }) {
                                    Text(stringResource(R.string.qr_code_clear))
                                }
                            }
                            TextButton(onClick = {
                                reader.stop()
                                onDismiss()
                            }) {
                                Text(stringResource(R.string.close))
                            }
                        }
                    }
                }
            }
        }
    )
}
