/*
 * Renders a two-row panel of eight system-action buttons and passes each tap to a callback
 * supplied by the caller, without doing any work itself. The caller owns all state. isProcessing
 * and isLoading are read on every recomposition, and together they decide whether the buttons
 * accept taps. Each button is wired to exactly one lambda, so the parameter order has no effect on
 * layout; the on-screen order comes only from the order of the Button calls in the two rows.
 */
package com.dalsalia.ui.binding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own, so a change to isProcessing or isLoading in the caller's state
 * recomposes this function and re-evaluates every button's enabled flag. The modifier argument is
 * applied only to the outer Column. The rows and buttons build their own modifiers from a fresh
 * Modifier.
 */
@Composable
fun SystemSettingsSection(
    isProcessing: Boolean,
    isLoading: Boolean,
    onSetLaunchOnStartup: () -> Unit,
    onForceStopOtherApps: () -> Unit,
    onSetLauncher: () -> Unit,
    onLaunchSettings: () -> Unit,
    onSetDisplaySize: () -> Unit,
    onSetFontSize: () -> Unit,
    onTogglePointerLocation: () -> Unit,
    onToggleStatusBar: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row takes 90% of the width the Column offers, and Alignment.Start on the Column pins
        // it to the start edge, which is the right side in a right-to-left layout. Every child
        // carries weight(1f), so the weighted children take up all the remaining width and
        // SpaceEvenly has no leftover space to spread.
        Row(
            modifier = Modifier.fillMaxWidth(0.9f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // weight comes before padding, so the padding is taken out of each equal slot. In a
            // 360dp row the four slots are 90dp each, and each visible button is 82dp wide. The
            // button is enabled only when isProcessing and isLoading are both false; if either is
            // true, it is drawn disabled and ignores taps.
            Button(
                onClick = onSetLaunchOnStartup,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                // The label wraps to at most two lines and is then cut off with an ellipsis, so
                // the button never grows taller than two lines of text.
                Text(
                    text = "إعداد تفعيل Binding عند البداية",
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            
            Button(
                onClick = onForceStopOtherApps,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                // This label uses 10sp instead of the 12sp used on the other buttons, so more of
                // its longer text fits within the same two-line limit.
                Text(
                    text = "إنهاء جميع التطبيقات عند فتح شاشة الإعدادات",
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            
            Button(
                onClick = onSetLauncher,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(
                    text = "Set this app as default launcher",
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            
            Button(
                onClick = onLaunchSettings,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                // Limited to one line, unlike every other label here, so this text never wraps and
                // is ellipsized if the slot is too narrow.
                Text(
                    text = "Settings",
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
        }
        
        // Fixed 8dp vertical gap between the two rows. The rows and buttons add only horizontal
        // padding, so this is the only vertical spacing in the section.
        Spacer(modifier = Modifier.height(8.dp))
        
        // Repeats the first row's width, arrangement and four weighted children, so these buttons
        // line up under the ones above at the same widths.
        Row(
            modifier = Modifier.fillMaxWidth(0.9f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Same enabled rule and colours as the first row. The condition is written inline in
            // all eight buttons, so a change to when buttons are disabled has to be made in each
            // of them.
            Button(
                onClick = onSetDisplaySize,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(
                    text = "Set Display Size",
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            
            Button(
                onClick = onSetFontSize,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(
                    text = "Set Font Size",
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            
            // The tap goes straight to the callback and nothing here tracks on or off, so whether
            // this toggle actually flips anything depends entirely on the caller.
            Button(
                onClick = onTogglePointerLocation,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(
                    text = "Toggle Pointer Location",
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            
            // Last button of the second row. Its label uses the same 12sp, two-line, ellipsized
            // text rules as most of the others.
            Button(
                onClick = onToggleStatusBar,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = !isProcessing && !isLoading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(
                    text = "إظهار/إخفاء شريط الحالة",
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
