/*
 * Digits are kept in local state and checked with TotpGenerator.verifyCode against storeHID only
 * when Confirm is tapped. A failed check leaves the dialog open and shows an error line until the
 * next edit.
 */
package com.dalsalia.ui.components.topbar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.dalsalia.R
import com.dalsalia.ui.components.AppAlertDialog
import com.dalsalia.utils.TotpGenerator

/**
 * Asks for the store's 6-digit maintenance code (TOTP of its HID); onSuccess only for a valid one.
 */
@Composable
fun TotpInputDialog(
    storeHID: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // Holds at most six digits, because onValueChange filters every edit.
    var code by remember { mutableStateOf("") }
    // Becomes true only after a failed Confirm, and goes back to false on any edit.
    var invalid by remember { mutableStateOf(false) }
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (TotpGenerator.verifyCode(storeHID, code)) onSuccess() else invalid = true
            }) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.enter_maintenance_code)) },
        text = {
            Column {
                // A pasted "12a34567" keeps its digits "1234567" and is cut to "123456".
                // NumberPassword masks what is typed.
                OutlinedTextField(
                    value = code,
                    onValueChange = { value -> code = value.filter { it.isDigit() }.take(6); invalid = false },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                // Because each edit resets invalid, the message goes away as soon as the code is
                // changed.
                if (invalid) {
                    Text(stringResource(R.string.invalid_maintenance_code), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
