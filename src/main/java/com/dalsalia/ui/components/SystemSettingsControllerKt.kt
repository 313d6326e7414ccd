/*
 * Creates a SystemSettingsController for the current composition and draws the dialogs it drives.
 * The controller holds the visibility flags and the shell error message. SystemSettingsDialogs
 * reads them on each recomposition to show an error alert or a reboot or shutdown confirmation. It
 * routes every button press back to the controller's dismiss or execute methods.
 */
@file:JvmName("SystemSettingsControllerKt")

package com.dalsalia.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalsalia.R
import com.dalsalia.LocalBaseUrlProvider
import com.dalsalia.vendor.createDeviceVendor

@Composable
fun rememberSystemSettingsController(): SystemSettingsController {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val baseUrlProvider = LocalBaseUrlProvider.current
    val deviceVendor = remember { createDeviceVendor(context) }
    // remember with no keys keeps the first controller, so it holds the context, scope, URL
    // provider and vendor from the first composition even if those locals change later.
    val controller = remember {
        SystemSettingsController(
            context = context,
            coroutineScope = coroutineScope,
            baseUrlProvider = baseUrlProvider,
            deviceVendor = deviceVendor
        )
    }
    return controller
}

@Composable
fun SystemSettingsDialogs(controller: SystemSettingsController) {
    // Copied into a local so the null check below smart-casts it to String, which a property read
    // cannot guarantee.
    val shellErrorMessage = controller.shellErrorMessage
    // Both the flag and a message are needed; a raised flag with a null message shows no dialog.
    if (controller.showShellErrorDialog && shellErrorMessage != null) {
        AppAlertDialog(
            onDismissRequest = { controller.dismissShellErrorDialog() },
            confirmButton = {
                TextButton(onClick = { controller.dismissShellErrorDialog() }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.error)) },
            text = {
                Text(text = shellErrorMessage)
            }
        )
    }

    // Only the confirm button runs the reboot; cancel and an outside tap just hide the dialog.
    if (controller.showRebootDialog) {
        AppAlertDialog(
            onDismissRequest = { controller.dismissRebootDialog() },
            confirmButton = {
                TextButton(onClick = { controller.executeReboot() }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { controller.dismissRebootDialog() }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.menu_reboot)) },
            text = {}
        )
    }

    // Same shape as the reboot dialog: confirm shuts down, while cancel and an outside tap only
    // dismiss.
    if (controller.showShutdownDialog) {
        AppAlertDialog(
            onDismissRequest = { controller.dismissShutdownDialog() },
            confirmButton = {
                TextButton(onClick = { controller.executeShutdown() }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { controller.dismissShutdownDialog() }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.menu_shutdown)) },
            text = {}
        )
    }
}
