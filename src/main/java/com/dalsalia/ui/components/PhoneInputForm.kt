/*
 * Shows a phone-number entry form whose digits come only from an on-screen NumberKeyboard, while
 * the caller holds the number itself. Each key press or delete builds a new string and passes it
 * to onPhoneChanged, and nothing changes on screen until the caller feeds that string back as
 * phoneNumber. Once any digit exists, the prompt animates smaller and the hint gives way to the
 * number shown in groups of four. Submit hands the current string to onSubmit and is enabled only
 * at exactly eight digits, when the form is neither loading nor disabled.
 */
package com.dalsalia.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.R

@Composable
fun PhoneInputForm(
    phoneNumber: String,
    onPhoneChanged: (String) -> Unit,
    onSubmit: (String) -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    prompt: String? = null
) {
    val hasInput = phoneNumber.isNotEmpty()
    // Recomputed only when phoneNumber changes, so "12345678" becomes "1234 5678" and a partial
    // "12345" becomes "1234 5".
    val formattedPhone = remember(phoneNumber) {
        phoneNumber.chunked(4).joinToString(" ")
    }

    val normalPromptTextPx = 24f
    val smallerPromptTextPx = 16f
    // Animates whenever hasInput flips, so the prompt eases from 24 down to 16 after the first
    // digit and back up to 24 when the number is cleared. The value is applied as sp below.
    val promptTextSize by animateFloatAsState(
        targetValue = if (hasInput) smallerPromptTextPx else normalPromptTextPx,
        label = "promptTextSize"
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.height(120.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val promptText = prompt ?: stringResource(R.string.enter_phone)
                val textMeasurer = rememberTextMeasurer()
                val density = LocalDensity.current
                val maxWidthPx = with(density) { 300.dp.toPx() }
                // Shrink the prompt font until it fits within 300dp or reaches 12sp
                val mainPromptFontSizeSp = remember(promptText, promptTextSize) {
                    // The remember is keyed on the animated size, so this measuring loop runs
                    // again on every animation frame. It steps down 1 at a time from the current
                    // size. For example, if the bold prompt is too wide at 24, 23 and 22 but fits
                    // at 21, the result is 21. A prompt that never fits stops at 12, or just under
                    // 12 when it starts from a fractional mid-animation size such as 12.5, which
                    // ends at 11.5.
                    var size = promptTextSize
                    while (size > 12f) {
                        val layout = textMeasurer.measure(
                            text = promptText,
                            style = TextStyle(
                                fontSize = size.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        if (layout.size.width <= maxWidthPx) {
                            break
                        }
                        size -= 1f
                    }
                    size
                }

                Text(
                    text = promptText,
                    fontSize = mainPromptFontSizeSp.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )

                if (!hasInput) {
                    Text(
                        text = stringResource(R.string.phone_hint),
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                if (hasInput) {
                    Text(
                        text = formattedPhone,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.sp
                    )
                }
            }
        }

        // Taps only ever append while the number is shorter than eight, so the keyboard never
        // grows it past eight characters. Delete does nothing on an empty number, and the whole
        // keyboard is disabled while loading.
        NumberKeyboard(
            onNumberClick = { num ->
                if (phoneNumber.length < 8) {
                    onPhoneChanged(phoneNumber + num)
                }
            },
            onDeleteClick = {
                if (phoneNumber.isNotEmpty()) {
                    onPhoneChanged(phoneNumber.dropLast(1))
                }
            },
            enabled = !loading && enabled
        )

        Spacer(modifier = Modifier.height(24.dp))

        // While loading, the label switches to the wait text and the button stays disabled, so a
        // second submission cannot be started until loading ends.
        Button(
            onClick = { onSubmit(phoneNumber) },
            enabled = !loading && enabled && phoneNumber.length == 8,
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(56.dp)
        ) {
            Text(
                text = stringResource(if (loading) R.string.please_wait else R.string.confirm),
                fontSize = 18.sp
            )
        }
    }
}
