/*
 * Renders a screen where the user confirms a phone number, picks a delivery channel from a list,
 * and then confirms or cancels. ChannelSelectionContent runs a 60-second countdown that calls
 * onBack when it runs out, and resets it to 60 on each enabled row click. It builds one ChannelRow
 * per option, working out the selected, last-used and disabled flags from the passed strings and
 * set. ChannelRow maps the channel string to an icon through channelIconRes and draws the name,
 * description, badge and a radio-style indicator. Selection is not stored here, so the caller must
 * feed onChannelSelected back into selectedChannel for the check mark to move.
 */
package com.dalsalia.ui.vending.membership

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalsalia.R
import com.dalsalia.network.ChannelOption
import com.dalsalia.utils.LanguageManager
import kotlinx.coroutines.delay

/**
 * Shared diameter for both indicator states, so selected and unselected rows keep the same width;
 * the check icon is 70% of it, 22.4dp.
 */
private val RadioSize = 32.dp

@Composable
fun ChannelSelectionContent(
    phone: String,
    channels: List<ChannelOption>,
    selectedChannel: String,
    lastChannel: String,
    onChannelSelected: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    currentLanguage: LanguageManager.Language,
    showLastUsed: Boolean = true,
    disabledChannels: Set<String> = emptySet(),
    confirmEnabled: Boolean = true,
    isSending: Boolean = false,
) {
    // Held with remember so the value survives recomposition. Row clicks set it back to 60, so the
    // timeout measures idle time since the last selection rather than since the screen opened.
    var cancelCountdown by remember { mutableIntStateOf(60) }

    // Counts down once per second and goes back when it reaches zero
    LaunchedEffect(Unit) {
        // The loop re-reads the state after every delay, so a reset made during a wait extends the
        // loop. Because the effect is keyed on Unit, it starts only once and is cancelled if the
        // content leaves composition, and then onBack is not reached.
        while (cancelCountdown > 0) {
            delay(1000)
            cancelCountdown--
        }
        // With no clicks, 60 one-second delays take the count from 60 to 0 before this call. A
        // click when 45 seconds are left moves the call to 60 seconds after that click.
        onBack()
    }
    Column(
        modifier = Modifier
            .padding(24.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
            // The number is split into groups of four after the prefix. For example, "91234567"
            // shows as "+852 9123 4567", and a nine-character string leaves a one-character last
            // group.
            Text(
                text = stringResource(R.string.channel_selection_confirm_phone, "+852 ${phone.chunked(4).joinToString(" ")}"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )

            Text(
                text = stringResource(R.string.channel_selection_verify_phone),
                modifier = Modifier.padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.bodySmall,
            )

            // Channel list
            channels.forEach { option ->
                val isDisabled = option.channel in disabledChannels
                // Selection is a plain string match, so a disabled channel still shows as selected
                // if selectedChannel names it.
                val isSelected = option.channel == selectedChannel
                // The badge needs showLastUsed and a non-empty lastChannel, so an empty
                // lastChannel never marks any row.
                val isDefault = showLastUsed && lastChannel.isNotEmpty() && option.channel == lastChannel
                // The onClick guard repeats the check ChannelRow makes when it leaves disabled
                // rows unclickable. A valid click both reports the channel and restarts the
                // countdown.
                ChannelRow(
                    option = option,
                    isSelected = isSelected,
                    isDefault = isDefault,
                    enabled = !isDisabled,
                    currentLanguage = currentLanguage,
                    onClick = { if (!isDisabled) { onChannelSelected(option.channel); cancelCountdown = 60 } },
                )
                // Added after every row, the last one included, so the gap before the help text is
                // 8dp plus its 12dp top padding.
                Spacer(modifier = Modifier.height(8.dp))
            }

            Text(
                text = stringResource(R.string.channel_contact_service),
                modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )

            // Bottom buttons: cancel with countdown, confirm
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Uses the same onBack as the timeout. The label passes the remaining seconds into
                // the string resource, so it updates every second.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                ) {
                    Text(stringResource(R.string.channel_selection_cancel, cancelCountdown))
                }
                // Needs confirmEnabled and no send in progress, so confirm cannot be pressed again
                // while isSending is true.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    enabled = confirmEnabled && !isSending,
                ) {
                    Text(if (isSending) stringResource(R.string.please_wait) else stringResource(R.string.channel_selection_confirm))
                }
            }
    }
}

/**
 * Any channel string other than the three listed falls back to the whatsapp icon instead of
 * failing.
 */
private fun channelIconRes(channel: String): Int = when (channel) {
    "whatsapp" -> R.drawable.ic_channel_whatsapp
    "sms" -> R.drawable.ic_channel_sms
    "voice" -> R.drawable.ic_channel_voice
    else -> R.drawable.ic_channel_whatsapp
}

@Composable
private fun ChannelRow(
    option: ChannelOption,
    isSelected: Boolean,
    isDefault: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
    currentLanguage: LanguageManager.Language,
) {
    val iconRes = channelIconRes(option.channel)
    // A selected row gets the primary colour at 18% alpha plus 2dp tonal elevation; other rows use
    // the plain surface colour.
    val background = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface

    // clickable is added only when enabled, so a disabled row shows no ripple and takes no click.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        shape = MaterialTheme.shapes.medium,
        color = background,
        tonalElevation = if (isSelected) 2.dp else 0.dp,
    ) {
        // The alpha goes on the inner Row through graphicsLayer, so the Surface background stays
        // opaque while the icon, text and indicator fade to 40%.
        val alpha = if (enabled) 1f else 0.4f
        Row(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth()
                .graphicsLayer(alpha = alpha),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The raw channel string serves as the accessibility label, not the localized name.
            Image(
                painter = painterResource(iconRes),
                contentDescription = option.channel,
                modifier = Modifier.size(40.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the leftover width, which keeps the indicator at
            // the end of the row however long the text is.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = option.name.displayName(currentLanguage),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The last-used badge sits on the name line and has a fixed white-on-primary
                    // style in every theme.
                    if (isDefault) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = stringResource(R.string.channel_last_used),
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(MaterialTheme.colorScheme.primary)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Text(
                    text = option.description.displayName(currentLanguage),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // A selected row shows a filled circle with a check; otherwise an empty, transparent
            // Surface of the same RadioSize draws only an outline ring.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(RadioSize)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(RadioSize * 0.7f),
                        tint = Color.White,
                    )
                }
            } else {
                Surface(
                    modifier = Modifier.size(RadioSize),
                    shape = CircleShape,
                    color = Color.Transparent,
                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.outline),
                ) {}
            }
        }
    }
}
