package com.dalsalia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MenuPanel(
    width: Dp,
    maxHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = MaterialTheme.shapes.extraSmall
    val surfaceColor = MaterialTheme.colorScheme.surface
    // Remembered so the same interaction source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    Surface(
        modifier = modifier
            .width(width)
            .heightIn(max = maxHeight)
            // Consumes clicks on the panel itself, without a ripple.
            .clickable(indication = null, interactionSource = interactionSource, onClick = {}),
        shape = shape,
        color = surfaceColor,
        tonalElevation = 3.dp,
        shadowElevation = 3.dp
    ) {
        // The Surface is capped at maxHeight, so longer content scrolls here instead of being
        // clipped.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

@Composable
private fun MenuItem(
    text: String,
    enabled: Boolean,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    checked: Boolean? = null,
    showArrow: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    val contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    // The checkbox and arrow share this size so the leading and trailing slots line up.
    val trailingIconSize = 20.dp

    // A null checked means no checkbox at all. onCheckedChange is null so the checkbox takes no
    // clicks itself, and the row's onClick handles toggling.
    val leading: (@Composable () -> Unit)? = if (checked != null) {
        {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                modifier = Modifier.size(trailingIconSize)
            )
        }
    } else null

    val trailing: (@Composable () -> Unit)? = if (showArrow) {
        {
            // The disabled tint matches the label's disabled colour (onSurface at 38% alpha), so
            // the arrow and text dim together.
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(trailingIconSize),
                tint = if (enabled) textColor else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            )
        }
    } else null

    // Unselected rows stay transparent so the panel's surface colour shows through.
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent

    // The background comes before the start padding, so the selected highlight spans the full row,
    // including the 8dp inset.
    DropdownMenuItem(
        text = {
            Text(
                text,
                color = if (enabled) textColor
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                fontSize = 15.sp
            )
        },
        onClick = onClick,
        leadingIcon = leading,
        trailingIcon = trailing,
        enabled = enabled,
        contentPadding = contentPadding,
        modifier = Modifier
            .background(bg)
            .fillMaxWidth()
            .padding(start = 8.dp)
    )
}
