/*
 * Draws modal dialogs as an in-app overlay: a dimmed scrim above a reserved bottom strip, with the
 * dialog content centred and capped in width. AppDialog builds one overlay composable. It draws
 * the overlay in place, or registers it with the host from LocalDialogHost while it stays
 * composed. AppAlertDialog wraps AppDialog in a themed Surface, and AppAlertDialogContent stacks
 * an optional title and text above a button row. The overlay never hides itself; dismissal only
 * calls onDismissRequest.
 */
package com.dalsalia.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
fun AppDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    maxWidth: Dp = 560.dp,
    content: @Composable () -> Unit
) {
    // The back handler only exists while this is composed, so the caller closes the dialog by no
    // longer composing AppDialog.
    if (properties.dismissOnBackPress) {
        BackHandler(onBack = onDismissRequest)
    }

    val dialogHost = LocalDialogHost.current
    // This is the remember key, so changing it rebuilds the overlay, which restarts the
    // DisposableEffect and re-registers with the host.
    val dismissOnClickOutside = properties.dismissOnClickOutside
    // These state holders let the remembered overlay pick up new content, callback and width on
    // recomposition without becoming a new lambda.
    val latestContent = rememberUpdatedState(content)
    val latestOnDismiss = rememberUpdatedState(onDismissRequest)
    val latestMaxWidth = rememberUpdatedState(maxWidth)

    // Stable overlay that reads the latest arguments through state, so the host keeps one registration
    val overlay = remember(dismissOnClickOutside) {
        @Composable {
            DialogOverlay(
                dismissOnClickOutside = dismissOnClickOutside,
                maxWidth = latestMaxWidth.value,
                onDismiss = { latestOnDismiss.value() },
                content = { latestContent.value() }
            )
        }
    }

    // Without a host the overlay is drawn in place; otherwise the host draws it while this is composed
    if (dialogHost == null) {
        overlay()
    } else {
        // With a new host or a rebuilt overlay, onDispose unregisters the old key before the new
        // registration, and leaving composition also unregisters.
        DisposableEffect(dialogHost, overlay) {
            val key = dialogHost.register(overlay)
            onDispose { dialogHost.unregister(key) }
        }
    }
}

@Composable
private fun DialogOverlay(
    dismissOnClickOutside: Boolean,
    maxWidth: Dp,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    // The scrim takes all height left over through weight(1f), above the spacer's fixed reserved
    // height.
    Column(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    if (dismissOnClickOutside) {
                        onDismiss()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The empty clickable consumes taps on the content so they never reach the scrim
            // handler.
            Box(
                modifier = Modifier
                    .widthIn(max = maxWidth)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { /* block propagation */ },
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }
        }

        // Keeps the area of the bottom bar free of the overlay
        Spacer(Modifier.height(DialogBottomBarReservedHeight))
    }
}

@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    properties: DialogProperties = DialogProperties()
) {
    // Keeps AppDialog's default 560.dp width cap; the modifier styles the Surface, not the
    // overlay.
    AppDialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        Surface(
            modifier = modifier,
            shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation
        ) {
            AppAlertDialogContent(
                title = title,
                text = text,
                dismissButton = dismissButton,
                confirmButton = confirmButton
            )
        }
    }
}

/**
 * Title, text and the button row of an alert dialog, laid out inside the surface of AppAlertDialog.
 */
@Composable
private fun AppAlertDialogContent(
    title: @Composable (() -> Unit)?,
    text: @Composable (() -> Unit)?,
    dismissButton: @Composable (() -> Unit)?,
    confirmButton: @Composable () -> Unit
) {
    Column(modifier = Modifier.padding(24.dp)) {
        // Spacers come only with their slots, so with a title alone the gap above the buttons is
        // 16.dp, and with text it is 24.dp.
        title?.let {
            ProvideTextStyle(MaterialTheme.typography.headlineSmall) { it() }
            Spacer(Modifier.height(16.dp))
        }
        text?.let {
            ProvideTextStyle(MaterialTheme.typography.bodyMedium) { it() }
            Spacer(Modifier.height(24.dp))
        }
        // The dismiss button comes before the confirm button, with no spacing added between them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            dismissButton?.invoke()
            confirmButton()
        }
    }
}
