/*
 * Draws a single bottom row with a one-line label on the left and three joined language buttons on
 * the right. The label shows `stationName` when it is given; otherwise `getStoreName` picks the
 * name from `storeInfo` that matches `currentLanguage`. Each button reports its language through
 * `onLanguageChange`. The bar keeps no language state, so the highlight only moves when the caller
 * passes the new value back in as `currentLanguage`. `LanguageButton` takes its colours from the
 * theme according to `isSelected`.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.data.StoreInfo
import com.dalsalia.utils.LanguageManager

@Composable
fun BottomBar(
    storeInfo: StoreInfo?,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    modifier: Modifier = Modifier,
    stationName: String? = null,
    onStationNameClick: (() -> Unit)? = null
) {
    // The label has `weight(1f)` and each button is a fixed 48dp, so the label gets whatever width
    // is left after 144dp of buttons. A long name ellipsizes on one line instead of pushing the
    // buttons off screen.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Station name - clickable when a click handler is given
        Text(
            text = stationName ?: getStoreName(storeInfo, currentLanguage),
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp)
                .let { mod ->
                    if (onStationNameClick != null) {
                        // This `remember` sits inside the non-null branch, so switching the
                        // handler between null and non-null drops the remembered source and later
                        // creates a new one.
                        val interactionSource = remember { MutableInteractionSource() }
                        // With `indication = null`, a tap fires the handler but shows no ripple or
                        // other press feedback.
                        mod.clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) { onStationNameClick() }
                    } else {
                        mod
                    }
                },
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        
        // Language switcher
        Row {
            // Only the outer corners of the first and last buttons are rounded, and the middle one
            // is square, so the three read as one segmented control.
            LanguageButton(
                text = "繁",
                isSelected = currentLanguage == LanguageManager.Language.TRADITIONAL,
                onClick = { onLanguageChange(LanguageManager.Language.TRADITIONAL) },
                shape = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp),
                modifier = Modifier.width(48.dp)
            )
            LanguageButton(
                text = "简",
                isSelected = currentLanguage == LanguageManager.Language.SIMPLIFIED,
                onClick = { onLanguageChange(LanguageManager.Language.SIMPLIFIED) },
                shape = RoundedCornerShape(0.dp),
                modifier = Modifier.width(48.dp)
            )
            LanguageButton(
                text = "EN",
                isSelected = currentLanguage == LanguageManager.Language.ENGLISH,
                onClick = { onLanguageChange(LanguageManager.Language.ENGLISH) },
                shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp),
                modifier = Modifier.width(48.dp)
            )
        }
    }
}

@Composable
fun LanguageButton(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    shape: Shape,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp
) {
    // The selected button gets the `primary` container with `onPrimary` content; every other
    // button gets `surfaceVariant` with `onSurface`, keeping each text colour paired with its
    // background.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    ) {
        Text(text = text, fontSize = fontSize)
    }
}

/**
 * A null `storeInfo` returns an empty string, so the label is blank. `SIMPLIFIED` maps to `sc` and
 * `TRADITIONAL` to `tc`. Any other language value, such as `ENGLISH`, falls through to `en`.
 */
private fun getStoreName(storeInfo: StoreInfo?, language: LanguageManager.Language): String {
    return when {
        storeInfo == null -> ""
        language == LanguageManager.Language.SIMPLIFIED -> storeInfo.names.sc
        language == LanguageManager.Language.TRADITIONAL -> storeInfo.names.tc
        else -> storeInfo.names.en
    }
}
