/*
 * Shows a payment dialog for a vending order. It creates the order through the supplied suspend
 * call, draws the returned QR string as an image, then polls the order status once a second until
 * the order completes, fails or the countdown runs out. All state lives in remembered Compose
 * variables. The creation effect fills the order fields and switches phase to ShowingQr, which
 * starts the polling effect keyed on phase. Any error it records flips hasError instead, which
 * starts a separate ten-second auto-close effect. The layout reads the same state to pick the
 * title, the centre content, the amount line and the cancel button text. The dialog cannot be
 * dismissed by back press or an outside tap, so it closes only through onCancel or
 * onPaymentSuccess.
 */
package com.dalsalia.ui.vending

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dalsalia.R
import com.dalsalia.network.ApiService
import com.dalsalia.network.VendingCheckoutResponse
import com.dalsalia.ui.components.AppDialog
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import retrofit2.Response

/**
 * countdownSeconds is the number of one-second polling ticks shown on the cancel button; with the
 * default of 90, at most 90 status requests are made. onCancel receives 0 whenever no order was
 * stored, which is every error path, because orderId is assigned only when a QR code arrives.
 */
@Composable
fun QrCodePaymentDialog(
    paymentMethod: String,
    storeHID: String,
    apiService: ApiService,
    createOrder: suspend () -> Response<VendingCheckoutResponse>,
    countdownSeconds: Int = 90,
    onCancel: (orderId: Int) -> Unit,
    onPaymentSuccess: (orderId: String, orderIdInt: Int, amountDimes: Long) -> Unit
) {
    // Phase starts at Loading and is set to ShowingQr at most once, by the creation effect;
    // nothing here moves it back.
    var phase by remember { mutableStateOf<Phase>(Phase.Loading) }
    // Order fields keep their defaults until a successful checkout with a non-blank QR code, so
    // every error path reports orderId 0.
    var orderId by remember { mutableIntStateOf(0) }
    var orderNo by remember { mutableStateOf("") }
    var amountDimes by remember { mutableLongStateOf(0L) }
    var qrCodeContent by remember { mutableStateOf("") }
    // Errors use two slots: a string resource id for connection failures, where 0 means unset, and
    // raw server text for checkout rejections; hasError is recomputed on every recomposition from
    // both.
    var errorMessageRes by remember { mutableIntStateOf(0) }
    var errorMessageRaw by remember { mutableStateOf<String?>(null) }
    val hasError = errorMessageRes != 0 || errorMessageRaw != null
    var errorSeconds by remember { mutableIntStateOf(0) }
    // secondsLeft stays 0 until the order is stored, so the polling loop cannot start early even
    // if its effect ran.
    var secondsLeft by remember { mutableIntStateOf(0) }
    val context = LocalContext.current

    // Step 1: Create order
    LaunchedEffect(Unit) {
        try {
            // Any exception thrown while creating the order, including network failures, falls
            // through to the generic connection error below.
            val response = createOrder()
            if (response.isSuccessful && response.body()?.success == true) {
                val body = response.body()!!
                // A successful response without QR content is treated as an error, and none of its
                // order fields are kept.
                if (body.qrCode.isNullOrBlank()) {
                    errorMessageRaw = "QR code not available"
                } else {
                    orderId = body.orderId
                    orderNo = body.orderNo
                    amountDimes = body.amountDimes
                    qrCodeContent = body.qrCode
                    secondsLeft = countdownSeconds
                    phase = Phase.ShowingQr
                }
            } else {
                // The message comes from the first available source: the parsed body's message,
                // then the error body parsed as the same JSON type, then a fixed text. For
                // example, a non-2xx reply whose JSON error body has a message field shows that
                // message, while unparsable JSON falls through to "Checkout failed".
                val errorMsg = response.body()?.message
                    ?: try {
                        val errorBody = response.errorBody()?.string()
                        errorBody?.let { Gson().fromJson(it, VendingCheckoutResponse::class.java)?.message }
                    } catch (_: Exception) { null }
                    ?: "Checkout failed"
                errorMessageRaw = errorMsg
            }
        } catch (e: Exception) {
            errorMessageRes = R.string.unable_connect_server
        }
    }

    // Step 1b: Error countdown — auto-close after 10s
    LaunchedEffect(hasError) {
        // Keyed on hasError, so this restarts when an error first appears; both error slots are
        // set only once, so the countdown runs at most once.
        if (!hasError) return@LaunchedEffect
        errorSeconds = 10
        // Counts 10 down to 0, one second per step, and each decrement recomposes the close
        // button's countdown text; after about ten seconds onCancel(0) closes the dialog.
        while (errorSeconds > 0) {
            delay(1000)
            errorSeconds--
        }
        onCancel(0)
    }

    // Step 2: Poll for payment + countdown
    LaunchedEffect(phase) {
        // Runs once phase becomes ShowingQr; the Loading run of this effect exits immediately.
        if (phase !is Phase.ShowingQr) return@LaunchedEffect
        // The decrement comes before each poll, so the first request goes out one second after the
        // QR appears, and the button always shows the remaining ticks.
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft--
            try {
                // A non-2xx reply or a network exception is ignored here and the loop simply waits
                // for the next tick.
                val resp = apiService.getVendingOrder(storeHID, orderId, null)
                if (resp.isSuccessful) {
                    val order = resp.body()?.order
                    // Only "completed" reports success, and it passes the order number, the
                    // numeric id and the amount from checkout. Any status not matched below keeps
                    // the loop polling.
                    when (order?.status) {
                        "completed" -> {
                            onPaymentSuccess(orderNo, orderId, amountDimes)
                            return@LaunchedEffect
                        }
                        "expired", "failed", "refunded" -> {
                            // Terminal failure statuses show a short toast before closing with the
                            // real order id.
                            Toast.makeText(context, context.getString(R.string.vending_qr_cancelled), Toast.LENGTH_SHORT).show()
                            onCancel(orderId)
                            return@LaunchedEffect
                        }
                        else -> { /* still pending or other, keep polling */ }
                    }
                }
            } catch (_: Exception) {
                // Network error during poll, ignore and keep waiting
            }
        }
        // Countdown expired — close dialog
        onCancel(orderId)
    }

    // The empty dismiss handler and both DialogProperties flags leave the cancel button and the
    // two countdown effects as the only ways to close.
    AppDialog(
        onDismissRequest = { /* non-dismissible */ },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // The surface takes 85% of the dialog width, and the content is centred inside it.
        Surface(
            modifier = Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title

                if (hasError) {
                    Text(
                        text = stringResource(R.string.vending_qr_error_title),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                } else when (phase) {
                    is Phase.Loading -> Text(
                        text = stringResource(R.string.vending_qr_creating),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                    is Phase.ShowingQr -> {
                        // Only the exact value "wechat" selects the WeChat prompt; any other
                        // payment method string shows the Alipay prompt.
                        val scanText = if (paymentMethod == "wechat") {
                            stringResource(R.string.vending_qr_scan_wechat)
                        } else {
                            stringResource(R.string.vending_qr_scan_alipay)
                        }
                        Text(
                            text = scanText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    else -> {}
                }

                if (hasError) {
                    Spacer(Modifier.height(12.dp))
                    // When hasError is true and no resource id is set, errorMessageRaw must be the
                    // non-null slot, so the non-null assertion holds.
                    val errMsg = if (errorMessageRes != 0) stringResource(errorMessageRes) else errorMessageRaw!!
                    Text(
                        text = errMsg,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(16.dp))

                // QR Code
                Box(
                    modifier = Modifier.size(220.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The fixed 220dp box keeps the dialog the same size whether it shows the
                    // error icon, the spinner or the QR image.
                    if (hasError) {
                        Icon(
                            imageVector = Icons.Filled.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                    } else when (phase) {
                        is Phase.Loading -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                        is Phase.ShowingQr -> {
                            // If encoding fails the bitmap is null and the box stays empty, with
                            // no error shown.
                            val bitmap = rememberQrCodeBitmap(qrCodeContent)
                            bitmap?.let {
                                Image(
                                    bitmap = it.asImageBitmap(),
                                    contentDescription = "QR Code",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                        else -> {}
                    }
                }

                Spacer(Modifier.height(12.dp))
                // The amount line is always laid out but drawn transparent outside ShowingQr, so
                // the height of the dialog does not change when the QR appears.
                Text(
                    text = stringResource(R.string.vending_qr_amount) + ": " +
                            if (phase is Phase.ShowingQr) formatHKD(amountDimes) else "",
                    color = if (phase is Phase.ShowingQr) MaterialTheme.colorScheme.primary else Color.Transparent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                // Cancel button
                Spacer(Modifier.height(20.dp))
                // While Loading the button is grey and cannot be clicked, because no order exists
                // yet to cancel.
                val cancelEnabled = phase is Phase.ShowingQr || hasError

                val cancelText = if (hasError) {
                    // The error and QR states put their countdown values into the format strings,
                    // so the label updates every second.
                    stringResource(R.string.vending_qr_error_close_countdown, errorSeconds)
                } else if (phase is Phase.ShowingQr) {
                    stringResource(R.string.vending_qr_cancel_countdown, secondsLeft)
                } else {
                    stringResource(R.string.vending_qr_cancel)
                }
                // The error state and the QR state share the error colour; only Loading differs.
                val cancelBgColor = if (hasError) {
                    MaterialTheme.colorScheme.error
                } else if (phase is Phase.ShowingQr) {
                    MaterialTheme.colorScheme.error
                } else {
                    Color.Gray
                }
                // A tap sends the current orderId, which is the real id during ShowingQr and 0 in
                // the error state.
                Text(
                    text = cancelText,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(cancelBgColor)
                        .clickable(enabled = cancelEnabled) { onCancel(orderId) }
                        .padding(horizontal = 40.dp, vertical = 14.dp)
                )
            }
        }
    }
}

/**
 * Builds a QR bitmap at most once per distinct content string, because remember is keyed on
 * content. The width and height are read back from the encoded matrix rather than taken from size,
 * so the pixel array always matches what the encoder produced. At the default size of 512 the
 * array holds 512 × 512 = 262,144 pixels.
 */
@Composable
private fun rememberQrCodeBitmap(content: String, size: Int = 512): Bitmap? {
    return remember(content) {
        try {
            // A margin of 1 keeps a one-module quiet zone around the code.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val w = bitMatrix.width
            val h = bitMatrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // Pixels are stored row by row at index y * w + x. Set modules become opaque
                    // black and all others opaque white.
                    pixels[y * w + x] = if (bitMatrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                }
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            // Any exception from encoding or bitmap creation yields null, which the caller renders
            // as an empty box.
            null
        }
    }
}
