/*
 * Shows a modal that charges an Octopus card and reports the outcome through callbacks. A TapState
 * held in Compose state drives the body: doDeduct moves it from Connecting to Tapping and then
 * either to Failed or out through onSuccess or onCancel, and each change redraws the dialog. The
 * first attempt starts when the dialog enters composition, and later attempts start only from the
 * retry button on the Failed screen. While the reader is busy, dismissing the dialog calls
 * reader.requestCancel instead of closing it directly.
 */
package com.dalsalia.ui.vending.octopus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.dalsalia.R
import com.dalsalia.hardware.octopus.DeductResult
import com.dalsalia.hardware.octopus.OctopusReader
import com.dalsalia.ui.components.AppDialog
import kotlinx.coroutines.launch

@Composable
fun OctopusTapCardDialog(
    reader: OctopusReader,
    amountDimes: Int,
    receiptNumber: String,
    onSuccess: (DeductResult.Success) -> Unit,
    onCancel: () -> Unit,
) {
    // Only doDeduct writes this after its initial value, and the reads in the body below subscribe
    // to it.
    val state = remember { mutableStateOf<TapState>(TapState.Connecting) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on context, so the SVG-capable loader is built once per context rather than on every
    // recomposition.
    val svgLoader = remember(context) {
        ImageLoader.Builder(context)
            .components { add(SvgDecoder.Factory()) }
            .build()
    }

    // Start processing immediately on first composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the dialog enters composition and is cancelled
        // when the dialog leaves it; recomposition does not restart the charge.
        doDeduct(reader, amountDimes, receiptNumber, onSuccess, onCancel, state)
    }

    AppDialog(onDismissRequest = {
        // While connecting or tapping, ask the reader to cancel instead of dismissing
        if (state.value is TapState.Tapping || state.value is TapState.Connecting) {
            reader.requestCancel()
        } else onCancel()
    }) {
        Card(shape = RoundedCornerShape(16.dp)) {
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Text(
                    text = stringResource(R.string.octopus_tap_card_title),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                // Octopus card SVG illustration
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data("file:///android_asset/ic_octopus_card.svg")
                        .build(),
                    imageLoader = svgLoader,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(192.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )

                // The amount is held in tenths of a dollar, so 125 dimes divides to 12.5 and is
                // shown as "$ 12.5".
                Text(
                    text = "$ ${String.format("%.1f", amountDimes / 10.0)}",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold,
                )

                // Reading the value once into current lets the Failed branch smart-cast and read
                // its message.
                when (val current = state.value) {
                    TapState.Connecting -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.octopus_connecting), textAlign = TextAlign.Center)
                        // In this state the button closes through onCancel directly, while the
                        // Tapping button asks the reader to cancel instead.
                        TextButton(onClick = onCancel, content = OctopusTapCardDialogSingletons.lambda1)
                    }
                    TapState.Tapping -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.octopus_processing), textAlign = TextAlign.Center)
                        // Cancelling mid-tap goes to the reader rather than closing the dialog, so
                        // the outcome is left to doDeduct.
                        TextButton(onClick = { reader.requestCancel() }, content = OctopusTapCardDialogSingletons.lambda2)
                    }
                    is TapState.Failed -> {
                        val msg = current.message
                        Text(
                            text = msg,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = onCancel, content = OctopusTapCardDialogSingletons.lambda3)
                            // Retry reruns the whole connect-then-deduct sequence on the
                            // composition's scope, and doDeduct first resets the state to
                            // Connecting.
                            Button(onClick = {
                                scope.launch {
                                    doDeduct(reader, amountDimes, receiptNumber, onSuccess, onCancel, state)
                                }
                            }, content = OctopusTapCardDialogSingletons.lambda4)
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}

/**
 * Runs one connect-and-charge attempt and publishes progress through state. It ends in a Failed
 * state, a call to onSuccess or onCancel, or, for any other result, with the state left at
 * Tapping.
 */
private suspend fun doDeduct(
    reader: OctopusReader,
    amountDimes: Int,
    receiptNumber: String,
    onSuccess: (DeductResult.Success) -> Unit,
    onCancel: () -> Unit,
    state: MutableState<TapState>,
) {
    state.value = TapState.Connecting
    // Any connect failure is mapped to a fixed message, and the function returns before deduct is
    // attempted.
    val connectResult = reader.connect("")
    if (connectResult.isFailure) {
        state.value = TapState.Failed("Connect failed")
        return
    }
    // Tapping is set only after a successful connect, so the processing text shows while deduct
    // suspends.
    state.value = TapState.Tapping
    // On Success or Cancelled the state stays at Tapping and the caller's callback decides what
    // happens next. A Fail with a null message falls back to "Deduction failed".
    when (val result = reader.deduct(amountDimes, receiptNumber)) {
        is DeductResult.Success -> onSuccess(result)
        is DeductResult.Fail -> state.value = TapState.Failed(result.message ?: "Deduction failed")
        is DeductResult.Error -> state.value = TapState.Failed(result.message)
        DeductResult.Cancelled -> onCancel()
        else -> {}
    }
}
