/*
 * Renders a four-row numeric keypad in Compose. NumberKeyboard arranges the digit keys in rows of
 * three, wraps each key's digit into onNumberClick, and passes its one enabled flag down to every
 * key. NumberKey is a fixed-size Material button showing one digit. DeleteKey instead draws a
 * plain clipped box and reads pointer input itself, so a held press can fire the delete callback
 * repeatedly. All keys share the size, spacing and shape constants below, which keeps the columns
 * lined up from row to row.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The last row's Spacer also uses KeyWidth, so changing this value moves the blank slot in step
 * with the keys and the zero stays under the eight.
 */
private val KeyWidth = 110.dp
private val KeyHeight = 64.dp
private val KeySpacing = 10.dp
private val KeyShape = RoundedCornerShape(14.dp)

/**
 * A touch-friendly number pad.
 *
 * Lays out a 1-9 digit grid with a blank key, a zero key, and a backspace key.
 *
 * @param onNumberClick Callback invoked with the digit (0-9) pressed.
 * @param onDeleteClick Callback invoked when the delete key is pressed (or held).
 * @param enabled Whether the keypad is interactive.
 */
@Composable
fun NumberKeyboard(
    onNumberClick: (Int) -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(KeySpacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(KeySpacing), verticalAlignment = Alignment.Top) {
            NumberKey("1", onClick = { onNumberClick(1) }, enabled = enabled)
            NumberKey("2", onClick = { onNumberClick(2) }, enabled = enabled)
            NumberKey("3", onClick = { onNumberClick(3) }, enabled = enabled)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(KeySpacing), verticalAlignment = Alignment.Top) {
            NumberKey("4", onClick = { onNumberClick(4) }, enabled = enabled)
            NumberKey("5", onClick = { onNumberClick(5) }, enabled = enabled)
            NumberKey("6", onClick = { onNumberClick(6) }, enabled = enabled)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(KeySpacing), verticalAlignment = Alignment.Top) {
            NumberKey("7", onClick = { onNumberClick(7) }, enabled = enabled)
            NumberKey("8", onClick = { onNumberClick(8) }, enabled = enabled)
            NumberKey("9", onClick = { onNumberClick(9) }, enabled = enabled)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(KeySpacing), verticalAlignment = Alignment.Top) {
            // Empty placeholder key keeps the backspace aligned under the nine.
            Spacer(modifier = Modifier.width(KeyWidth))
            NumberKey("0", onClick = { onNumberClick(0) }, enabled = enabled)
            DeleteKey(onClick = onDeleteClick, enabled = enabled)
        }
    }
}

/**
 * A single large digit key.
 */
@Composable
fun NumberKey(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Zero content padding leaves the whole 110 by 64 dp key for the 28 sp digit, instead of
    // Button's default inner padding.
    Button(
        onClick = onClick,
        modifier = modifier
            .width(KeyWidth)
            .height(KeyHeight),
        enabled = enabled,
        shape = KeyShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(
            text = text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimary
        )
    }
}

/**
 * Backspace key. Holding it down repeats the delete action after a short
 * delay.
 */
@Composable
fun DeleteKey(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The gesture block below is keyed on Unit, so it is never restarted on recomposition; reading
    // onClick through this state makes it call the latest callback, not the one captured at first
    // composition.
    val currentOnClick = rememberUpdatedState(onClick)
    // A plain Box gets no disabled styling of its own, so the key dims itself with faded onSurface
    // colours for the background here and for the glyph further down.
    val backgroundColor = if (enabled) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    }

    Box(
        modifier = modifier
            .width(KeyWidth)
            .height(KeyHeight)
            .clip(KeyShape)
            .background(backgroundColor)
            .then(if (enabled) Modifier.pointerInput(Unit) {
                // onPress deletes once at touch-down, so a short tap removes exactly one digit.
                detectTapGestures(
                    onPress = {
                        currentOnClick.value()
                        coroutineScope {
                            // The repeat loop never ends by itself; coroutineScope only returns
                            // once this job is cancelled after release.
                            val repeatJob = launch {
                                // For example, holding for one second deletes at touch-down and
                                // then at about 400, 500, ... 1000 ms, giving roughly eight
                                // deletions in all.
                                delay(400L)
                                while (true) {
                                    currentOnClick.value()
                                    delay(100L)
                                }
                            }
                            // This returns when the finger lifts or when the gesture is cancelled;
                            // in both cases the repeat stops, so deletion cannot continue after
                            // the press ends.
                            tryAwaitRelease()
                            repeatJob.cancel()
                        }
                    }
                )
            } else {
                // With an empty Modifier no gesture detector is attached, so a disabled key
                // ignores touches.
                Modifier
            }),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "⌫",
            fontSize = 28.sp,
            color = if (enabled) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            }
        )
    }
}
