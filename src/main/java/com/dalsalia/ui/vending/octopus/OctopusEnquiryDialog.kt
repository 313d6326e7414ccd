/*
 * Shows a dialog that runs one card enquiry through an OctopusReader and displays progress, an
 * error, or the card's balance and recent transactions. doEnquiry moves a single EnquiryState
 * through Connecting, then Waiting, then Done or Failed; a Cancelled result closes the dialog
 * instead. The enquiry starts once when the dialog first appears and again each time Retry is
 * pressed. While a request is in progress, dismissing the dialog asks the reader to cancel instead
 * of closing it. EnquiryResultContent renders a successful result, with amounts stored in tenths.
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
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.dalsalia.hardware.octopus.EnquiryResult
import com.dalsalia.hardware.octopus.OctopusReader
import com.dalsalia.ui.components.AppDialog
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Dialog that reads an Octopus card's balance and recent transactions.
 */
@Composable
fun OctopusEnquiryDialog(reader: OctopusReader, onDismiss: () -> Unit) {
    // The state starts at Connecting, so the first frame already shows a spinner before the
    // launched enquiry has run.
    var state by remember { mutableStateOf<EnquiryState>(EnquiryState.Connecting) }
    // This scope is bound to the dialog's composition, so coroutines launched by doEnquiry are
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Reuse a single ImageLoader with SVG support for the current context.
    val ctx = LocalContext.current
    // Keying on ctx means the loader with SVG support is built once and rebuilt only if the
    // context changes.
    val imageLoader = remember(ctx) {
        ImageLoader.Builder(ctx).components { add(SvgDecoder.Factory()) }.build()
    }

    // Each call launches a new coroutine on scope. It is used both for the initial run and for the
    // Retry buttons.
    fun doEnquiry() {
        scope.launch {
            state = EnquiryState.Connecting
            // Builds a 14-digit local timestamp, from year down to seconds, and passes it to
            // reader.enquiry.
            val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH).format(LocalDateTime.now())
            // If connecting fails, return@launch ends the coroutine right after setting Failed, so
            // enquiry is never called on an unconnected reader.
            reader.connect("").onFailure {
                state = EnquiryState.Failed("Connect failed")
                return@launch
            }
            // Waiting is the phase in which Cancel goes through reader.requestCancel.
            state = EnquiryState.Waiting
            // Every result type is mapped here. A Fail with a null message falls back to generic
            // text.
            when (val result = reader.enquiry(stamp)) {
                is EnquiryResult.Success -> state = EnquiryState.Done(result)
                is EnquiryResult.Fail -> state = EnquiryState.Failed(result.message ?: "Enquiry failed")
                is EnquiryResult.Error -> state = EnquiryState.Failed(result.message)
                // A cancelled enquiry closes the dialog and leaves state unchanged.
                EnquiryResult.Cancelled -> onDismiss()
            }
        }
    }

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { doEnquiry() }

    // In Connecting or Waiting, a dismiss request only calls requestCancel, and the dialog stays
    // open unless the enquiry then returns Cancelled. In Done or Failed, it closes immediately.
    AppDialog(
        onDismissRequest = { if (state is EnquiryState.Waiting || state is EnquiryState.Connecting) reader.requestCancel() else onDismiss() },
    ) {
        Card(shape = RoundedCornerShape(16.dp)) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.octopus_enquiry_title),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // The card illustration appears in every state except Done, which leaves room for
                // the result rows.
                if (state !is EnquiryState.Done) {
                    AsyncImage(
                        model = ImageRequest.Builder(ctx)
                            .data("file:///android_asset/ic_octopus_card.svg")
                            .build(),
                        contentDescription = null,
                        imageLoader = imageLoader,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(192.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                }
                // Copying the delegated state into s allows the smart casts to Done and Failed
                // that are needed to read result and message.
                when (val s = state) {
                    EnquiryState.Connecting -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.octopus_connecting))
                        // Cancel during Connecting closes the dialog directly. Waiting's Cancel
                        // instead goes through the reader, as described above.
                        TextButton(onClick = onDismiss) { Text(stringResource(R.string.octopus_cancel)) }
                    }
                    EnquiryState.Waiting -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.octopus_enquiry_waiting))
                        TextButton(onClick = { reader.requestCancel() }) { Text(stringResource(R.string.octopus_cancel)) }
                    }
                    is EnquiryState.Done -> {
                        EnquiryResultContent(s.result)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                            // Retry calls doEnquiry, which resets the state to Connecting and
                            // starts a new connect-then-enquire pass.
                            Button(onClick = { doEnquiry() }) { Text(stringResource(R.string.octopus_retry)) }
                        }
                    }
                    is EnquiryState.Failed -> {
                        Text(s.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                            Button(onClick = { doEnquiry() }) { Text(stringResource(R.string.octopus_retry)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EnquiryResultContent(success: EnquiryResult.Success) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(stringResource(R.string.octopus_enquiry_card_id), fontWeight = FontWeight.Medium)
            // cardId is shown through toString with no extra formatting.
            Text(success.cardId.toString())
        }
        // The balance row is omitted completely when remainingValue is null.
        success.remainingValue?.let { price ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(stringResource(R.string.octopus_balance_title), fontWeight = FontWeight.Medium)
                // The value is stored in tenths, for example 1234 becomes "$ 123.4". String.format
                // uses the default locale, so the decimal separator follows device settings.
                Text("$ ${String.format("%.1f", price / 10.0)}", color = MaterialTheme.colorScheme.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        // At most the first four transactions are shown, in the order the result lists them.
        val txs = success.transactions.take(4)
        if (txs.isNotEmpty()) {
            Divider()
            Text(stringResource(R.string.octopus_enquiry_recent_tx), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            txs.forEachIndexed { i, tx ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the date and machine column take the remaining width, so the
                    // amount stays against the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${tx.date} ${tx.time}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = tx.machineId,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                    // The sign comes from the raw amount and the magnitude from abs. For example,
                    // -55 becomes "-$5.5", and 0 becomes "+$0.0" in the primary colour.
                    val price = tx.amount / 10.0
                    Text(
                        text = "${if (tx.amount >= 0) "+$" else "-$"}${String.format("%.1f", kotlin.math.abs(price))}",
                        color = if (tx.amount >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // A thin divider goes between rows only, never after the last one.
                if (i < txs.lastIndex) Divider(thickness = 0.5.dp)
            }
        }
    }
}
