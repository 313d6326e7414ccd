/*
 * The dialog keeps a local draft seeded from currentBaseUrl and passes it unchanged to onConfirm.
 * The caller checks it and drives isValidating, which locks both the field and Confirm.
 */
package com.dalsalia.ui.components.topbar

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalsalia.R
import com.dalsalia.ui.components.AppAlertDialog

/**
 * Edits the backend base URL. An empty field stands for the default, shown as the placeholder;
 * nothing can be confirmed while the previous entry is being checked.
 */
@Composable
fun BaseUrlInputDialog(
    currentBaseUrl: String,
    defaultBaseUrl: String,
    isValidating: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // With no key on remember, the draft is seeded once. If currentBaseUrl changes while the
    // dialog is shown, the field keeps the old text.
    var url by remember { mutableStateOf(currentBaseUrl) }
    // Cancel and an outside dismiss stay available during validation; only Confirm and the field
    // are locked.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(url) }, enabled = !isValidating) {
                // The raw text is passed on with no trimming, so a blank or space-padded entry
                // reaches onConfirm as typed.
                Text(stringResource(R.string.confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.menu_modify_base_url)) },
        text = {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                placeholder = { Text(defaultBaseUrl) },
                singleLine = true,
                enabled = !isValidating,
                modifier = Modifier.fillMaxWidth()
            )
        }
    )
}
