package com.dalsalia.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dalsalia.LocalBaseUrlProvider
import com.dalsalia.R
import com.dalsalia.hardware.octopus.OctopusReaderFactory
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.topbar.BaseUrlInputDialog
import com.dalsalia.ui.vending.octopus.OctopusEnquiryDialog
import com.dalsalia.utils.LocalStorage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

private val RootMenuWidth = 200.dp
private val SubmenuWidth = 240.dp

/**
 * This is the root menu with its submenus and the dialogs they open. Menu entries in the same
 * section are disabled while the settings controller is processing, which prevents overlapping
 * system operations.
 */
@Composable
fun MainMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    anchorBounds: IntRect,
    storeName: String?,
    storeHID: String? = null,
    authToken: String? = null,
    apiService: ApiService? = null,
    onGoToModeSelection: (() -> Unit)?,
    onClearStore: (() -> Unit)?,
    onExitMaintenanceMode: (() -> Unit)? = null
) {
    val systemSettingsController = rememberSystemSettingsController()
    var expandedSection by remember { mutableStateOf<MenuSection?>(null) }
    var showCabinetInputDialog by remember { mutableStateOf(false) }
    // "800000" has six characters, so TextRange(6) places the cursor after the prefilled digits
    // and the user can type straight on. Keep the range in step with the text if the prefill
    // changes.
    var cabinetDeviceId by remember { mutableStateOf(TextFieldValue("800000", selection = TextRange(6))) }
    var cabinetResult by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    var showSpringRotateDialog by remember { mutableStateOf(false) }
    var showOctopusEnquiryDialog by remember { mutableStateOf(false) }
    var showQRCodeReaderDialog by remember { mutableStateOf(false) }
    var showBaseUrlDialog by remember { mutableStateOf(false) }
    var showRotateConfirmDialog by remember { mutableStateOf<Boolean?>(null) }
    var showClearStoreConfirmDialog by remember { mutableStateOf(false) }
    var showBaseUrlError by remember { mutableStateOf(false) }
    // Each section entry reports its bounds here when measured. The overlay uses them to place the
    // submenu beside its entry. A section that has not been measured yet has no entry in the map.
    val itemBounds = remember { mutableStateMapOf<MenuSection, IntRect>() }
    val todayRestartTime = remember { mutableStateOf<String?>(null) }

    val baseUrlProvider = LocalBaseUrlProvider.current
    val baseUrl = baseUrlProvider.baseUrl
    val defaultBaseUrl = baseUrlProvider.defaultBaseUrl
    val onBaseUrlChange = baseUrlProvider.onBaseUrlChange

    val context = LocalContext.current
    val localStorage = remember { LocalStorage(context) }
    val coroutineScope = rememberCoroutineScope()

    var isOpeningCabinet by remember { mutableStateOf(false) }
    var baseUrlErrorMessage by remember { mutableStateOf("") }
    var isValidatingBaseUrl by remember { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current

    val httpClient = remember {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    // The reader is created once per MainMenu composition and reused every time the enquiry dialog
    // is opened.
    val octopusReader = remember {
        OctopusReaderFactory.create(context, "/dev/ttyS0")
    }

    // This collects for as long as MainMenu stays composed. A null storeInfo clears the restart
    // time, and the daily restart item then shows its off label.
    LaunchedEffect(Unit) {
        localStorage.storeInfo.collect { storeInfo ->
            todayRestartTime.value = storeInfo?.let {
                getRestartTimeForToday(it)
            }
        }
    }

    // isOpeningCabinet disables the menu entry, the confirm button and the text field while the
    // request runs. If apiService is null, cabinetResult stays null and no result dialog appears.
    // The input dialog is not closed here, so the result dialog opens on top of it.
    fun openCabinet() {
        coroutineScope.launch {
            isOpeningCabinet = true
            cabinetResult = apiService?.openCabinet(storeHID, authToken, cabinetDeviceId.text)
            isOpeningCabinet = false
        }
    }

    // Each time the menu opens it starts with no submenu expanded. The density is read again
    // because it may have changed since the menu last opened.
    LaunchedEffect(expanded) {
        if (expanded) {
            expandedSection = null
            systemSettingsController.refreshDisplayDensity()
        }
    }

    // When the activity resumes, cached controller states are invalidated and the density is
    // reread. This picks up settings that were changed while the app was paused, for example
    // through launchSettings. The observer is removed when the lifecycle owner changes or MainMenu
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                systemSettingsController.invalidateStates()
                systemSettingsController.refreshDisplayDensity()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The back button is intercepted only while the menu is open, and it closes the menu.
    BackHandler(enabled = expanded, onBack = onDismiss)

    // The display item counts as on target at density 186 when isHzmct is set, and at 240
    // otherwise. A density that matches neither shows the item unchecked.
    val is240DpiAtTarget = if (systemSettingsController.isHzmct) {
        systemSettingsController.displayDensity == 186
    } else {
        systemSettingsController.displayDensity == 240
    }
    // This is a string comparison, so a font scale reported as "1.30" would not count as on
    // target.
    val isFontAtTarget = systemSettingsController.fontScale == "1.3"
    // Read so that controller state changes trigger recomposition.
    systemSettingsController.stateVersion
    val isAnyOperationInProgress = systemSettingsController.isProcessing

    val rootMenuContent: @Composable ColumnScope.() -> Unit = {
        SectionEntry(
            label = stringResource(R.string.menu_section_settings),
            section = MenuSection.SETTINGS,
            expandedSection = expandedSection,
            onExpand = { expandedSection = it },
            onMeasured = { itemBounds[MenuSection.SETTINGS] = it }
        )
        SectionEntry(
            label = stringResource(R.string.menu_section_device),
            section = MenuSection.DEVICE,
            expandedSection = expandedSection,
            onExpand = { expandedSection = it },
            onMeasured = { itemBounds[MenuSection.DEVICE] = it }
        )
        SectionEntry(
            label = stringResource(R.string.menu_section_cabinet),
            section = MenuSection.CABINET,
            expandedSection = expandedSection,
            onExpand = { expandedSection = it },
            onMeasured = { itemBounds[MenuSection.CABINET] = it }
        )
        SectionEntry(
            label = stringResource(R.string.menu_section_spring),
            section = MenuSection.SPRING,
            expandedSection = expandedSection,
            onExpand = { expandedSection = it },
            onMeasured = { itemBounds[MenuSection.SPRING] = it }
        )
        SectionEntry(
            label = stringResource(R.string.menu_section_octopus),
            section = MenuSection.OCTOPUS,
            expandedSection = expandedSection,
            onExpand = { expandedSection = it },
            onMeasured = { itemBounds[MenuSection.OCTOPUS] = it }
        )
        SectionEntry(
            label = stringResource(R.string.menu_section_qr_code),
            section = MenuSection.QRCODE,
            expandedSection = expandedSection,
            onExpand = { expandedSection = it },
            onMeasured = { itemBounds[MenuSection.QRCODE] = it }
        )
        SectionEntry(
            label = stringResource(R.string.menu_section_system),
            section = MenuSection.SYSTEM,
            expandedSection = expandedSection,
            onExpand = { expandedSection = it },
            onMeasured = { itemBounds[MenuSection.SYSTEM] = it }
        )
        if (storeName != null && onGoToModeSelection != null && onClearStore != null) {
            // The STORE entry appears only when the store name and both store callbacks are
            // present. The STORE submenu therefore cannot be opened without them.
            SectionEntry(
                label = stringResource(R.string.menu_section_store),
                section = MenuSection.STORE,
                expandedSection = expandedSection,
                onExpand = { expandedSection = it },
                onMeasured = { itemBounds[MenuSection.STORE] = it }
            )
        }
    }

    val submenuContent: @Composable ColumnScope.() -> Unit = {
        when (expandedSection) {
            MenuSection.SETTINGS -> {
                val wifiLabel = systemSettingsController.wifiSsid?.let {
                    stringResource(R.string.menu_wifi_network, it)
                }
                MenuItem(
                    label = wifiLabel ?: stringResource(R.string.menu_wifi_not_connected),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isWifiOn,
                    onClick = {
                        systemSettingsController.toggleWifi()
                    }
                )

                val mobileDataCarrierName = systemSettingsController.mobileDataCarrierName
                val mobileDataLabel = mobileDataCarrierName?.let {
                    stringResource(R.string.menu_mobile_data_network, it)
                } ?: stringResource(R.string.menu_mobile_data)
                MenuItem(
                    label = mobileDataLabel,
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isMobileDataOn,
                    onClick = {
                        systemSettingsController.toggleMobileData()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_startup),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isLaunchOnStartup,
                    onClick = {
                        systemSettingsController.toggleLaunchOnStartup()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_display),
                    enabled = !isAnyOperationInProgress,
                    isChecked = is240DpiAtTarget,
                    onClick = {
                        systemSettingsController.toggleDisplayDensity()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_brightness),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.brightness == 200,
                    onClick = {
                        systemSettingsController.toggleBrightness()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_font),
                    enabled = !isAnyOperationInProgress,
                    isChecked = isFontAtTarget,
                    onClick = {
                        systemSettingsController.toggleFontScale()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_volume),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isVolumeMaxed,
                    onClick = {
                        systemSettingsController.toggleVolume()
                    }
                )

                // The check mark is inverted here. It is shown when pointer location is disabled.
                MenuItem(
                    label = stringResource(R.string.menu_pointer),
                    enabled = !isAnyOperationInProgress,
                    isChecked = !systemSettingsController.isPointerLocationEnabled,
                    onClick = {
                        systemSettingsController.togglePointerLocation()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_status_bar),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isStatusBarHidden,
                    onClick = {
                        systemSettingsController.toggleStatusBar()
                    }
                )

                if (systemSettingsController.isSystemBuild) {
                    MenuItem(
                        label = stringResource(R.string.menu_three_button_nav),
                        enabled = !isAnyOperationInProgress,
                        isChecked = systemSettingsController.isThreeButtonNav,
                        onClick = {
                            systemSettingsController.toggleThreeButtonNav()
                        }
                    )
                }

                val restartTime = todayRestartTime.value
                val restartLabel = restartTime?.let {
                    stringResource(R.string.menu_daily_restart, it)
                }
                // This item is display only. It is checked when a restart time exists for today,
                // and clicking it does nothing.
                MenuItem(
                    label = restartLabel ?: stringResource(R.string.menu_daily_restart_off),
                    enabled = false,
                    isChecked = restartTime != null,
                    onClick = {}
                )
            }

            MenuSection.DEVICE -> {
                MenuItem(
                    label = stringResource(R.string.menu_open_door),
                    enabled = !isAnyOperationInProgress,
                    onClick = { systemSettingsController.openDoor() }
                )
                MenuItem(
                    label = stringResource(R.string.menu_close_door),
                    enabled = !isAnyOperationInProgress,
                    onClick = { systemSettingsController.closeDoor() }
                )
            }

            MenuSection.CABINET -> {
                MenuItem(
                    label = stringResource(R.string.menu_open_cabinet),
                    enabled = !isOpeningCabinet,
                    onClick = {
                        cabinetDeviceId = TextFieldValue("800000", selection = TextRange(6))
                        showCabinetInputDialog = true
                        cabinetResult = null
                    }
                )
            }

            MenuSection.SPRING -> {
                MenuItem(
                    label = stringResource(R.string.menu_spring_rotate),
                    enabled = true,
                    onClick = {
                        showSpringRotateDialog = true
                    }
                )
            }

            MenuSection.OCTOPUS -> {
                MenuItem(
                    label = stringResource(R.string.menu_query_octopus),
                    enabled = true,
                    onClick = {
                        showOctopusEnquiryDialog = true
                    }
                )
            }

            MenuSection.QRCODE -> {
                MenuItem(
                    label = stringResource(R.string.menu_read_qr_code),
                    enabled = true,
                    onClick = {
                        showQRCodeReaderDialog = true
                    }
                )
            }

            MenuSection.SYSTEM -> {
                MenuItem(
                    label = stringResource(R.string.menu_play_audio),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.playAudio()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_restart_app),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.restartApp()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_force_stop),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.forceStop()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_set_launcher),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.setLauncher()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_launch_settings),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.launchSettings()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_modify_base_url),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        showBaseUrlDialog = true
                    }
                )
                // For the label, isInstalling takes precedence over a non-null downloadProgress.
                // The item stays enabled while a download is in progress even if isInstallingApk
                // is set. Outside a download it is disabled while isInstallingApk is true. In
                // every case it is disabled while any controller operation is running.
                MenuItem(
                    label = when {
                        systemSettingsController.isInstalling -> stringResource(R.string.menu_installing)
                        systemSettingsController.downloadProgress != null ->
                            stringResource(R.string.menu_downloading, systemSettingsController.downloadProgress!!)
                        else -> stringResource(R.string.menu_install_apk)
                    },
                    enabled = !isAnyOperationInProgress &&
                        (systemSettingsController.downloadProgress != null ||
                            !systemSettingsController.isInstallingApk),
                    onClick = {
                        systemSettingsController.installApk()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_reboot),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.reboot()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_shutdown),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.shutdown()
                    }
                )
                // showRotateConfirmDialog has three states. Null means no dialog, false asks for
                // counter-clockwise and true asks for clockwise. The rotation itself runs only
                // after the confirmation dialog.
                if (systemSettingsController.isHzmct) {
                    MenuItem(
                        label = stringResource(R.string.menu_rotate_ccw),
                        enabled = !isAnyOperationInProgress,
                        onClick = { showRotateConfirmDialog = false }
                    )
                    MenuItem(
                        label = stringResource(R.string.menu_rotate_cw),
                        enabled = !isAnyOperationInProgress,
                        onClick = { showRotateConfirmDialog = true }
                    )
                }
            }

            MenuSection.STORE -> {
                if (storeName != null) {
                    MenuItem(
                        label = storeName,
                        enabled = false,
                        onClick = { }
                    )
                }
                // The callback is invoked before the menu is dismissed.
                MenuItem(
                    label = stringResource(R.string.go_to_mode_selection),
                    enabled = true,
                    onClick = {
                        onGoToModeSelection?.invoke()
                        onDismiss()
                    }
                )
                // The menu is dismissed first, and then the confirmation dialog is shown. The
                // dialog is composed outside the overlay, so it stays visible after the menu
                // closes.
                MenuItem(
                    label = stringResource(R.string.clear_store),
                    enabled = true,
                    accentColor = MaterialTheme.colorScheme.error,
                    onClick = {
                        onDismiss()
                        showClearStoreConfirmDialog = true
                    }
                )
                if (onExitMaintenanceMode != null) {
                    MenuItem(
                        label = stringResource(R.string.exit_maintenance),
                        enabled = true,
                        accentColor = MaterialTheme.colorScheme.error,
                        onClick = {
                            onExitMaintenanceMode()
                            onDismiss()
                        }
                    )
                }
            }

            // With no section expanded, no submenu is drawn.
            null -> Unit
        }
    }

    if (expanded) {
        val dialogHost = LocalDialogHost.current
        if (dialogHost != null) {
            val latestAnchor = rememberUpdatedState(anchorBounds)
            val latestOnDismiss = rememberUpdatedState(onDismiss)
            val latestRootContent = rememberUpdatedState(rootMenuContent)
            val latestSubmenuContent = rememberUpdatedState(submenuContent)
            // Created once and registered with the dialog host; always reads the latest values.
            val overlay = remember<@Composable () -> Unit> {
                {
                    MenuOverlay(
                        rootBounds = latestAnchor.value,
                        expandedSection = expandedSection,
                        sectionBounds = itemBounds,
                        onDismiss = { latestOnDismiss.value() },
                        rootContent = { latestRootContent.value(this) },
                        submenuContent = { latestSubmenuContent.value(this) }
                    )
                }
            }
            // Registration lasts only while the menu is expanded and a dialog host is present.
            // When expanded turns false, this effect leaves composition and onDispose unregisters
            // the overlay, which hides the menu. With no dialog host the menu is never shown.
            DisposableEffect(dialogHost) {
                val registrationId = dialogHost.register(overlay)
                onDispose {
                    dialogHost.unregister(registrationId)
                }
            }
        }
    }

    // These dialogs are composed whether or not the menu is expanded, so they survive the menu
    // being dismissed.
    SystemSettingsDialogs(systemSettingsController)

    // Confirming clears the store through onClearStore, then dismisses the menu and closes this
    // dialog. Cancelling or dismissing only closes the dialog.
    if (showClearStoreConfirmDialog) {
        AppAlertDialog(
            onDismissRequest = { showClearStoreConfirmDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onClearStore?.invoke()
                        onDismiss()
                        showClearStoreConfirmDialog = false
                    }
                ) {
                    Text(stringResource(R.string.confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearStoreConfirmDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.confirm_clear_store)) }
        )
    }

    if (showBaseUrlDialog) {
        BaseUrlInputDialog(
            currentBaseUrl = baseUrl,
            defaultBaseUrl = defaultBaseUrl,
            isValidating = isValidatingBaseUrl,
            onDismiss = { showBaseUrlDialog = false },
            onConfirm = { newBaseUrl ->
                coroutineScope.launch {
                    onBaseUrlChange(newBaseUrl)
                    showBaseUrlDialog = false
                }
            }
        )
    }

    if (showBaseUrlError) {
        AppAlertDialog(
            onDismissRequest = { showBaseUrlError = false },
            confirmButton = {
                TextButton(onClick = { showBaseUrlError = false }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.error)) },
            text = { Text(baseUrlErrorMessage) }
        )
    }

    showRotateConfirmDialog?.let { clockwise ->
        AppAlertDialog(
            onDismissRequest = { showRotateConfirmDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    systemSettingsController.rotate(clockwise)
                    onDismiss()
                    showRotateConfirmDialog = null
                }) {
                    Text(stringResource(R.string.confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRotateConfirmDialog = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = {
                Text(stringResource(
                    if (clockwise) R.string.confirm_rotate_cw else R.string.confirm_rotate_ccw
                ))
            }
        )
    }

    // The effect is keyed on Unit inside this branch, so it runs again each time the dialog is
    // opened. The 100 ms delay gives the dialog window time to compose and attach the text field.
    // requestFocus on a FocusRequester that is not attached to any node throws.
    if (showCabinetInputDialog) {
        LaunchedEffect(Unit) {
            delay(100)
            focusRequester.requestFocus()
        }

        AppAlertDialog(
            onDismissRequest = { showCabinetInputDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        openCabinet()
                    },
                    enabled = !isOpeningCabinet
                ) {
                    Text(stringResource(R.string.confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCabinetInputDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.menu_open_cabinet)) },
            text = {
                OutlinedTextField(
                    value = cabinetDeviceId,
                    onValueChange = { cabinetDeviceId = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    enabled = !isOpeningCabinet,
                    textStyle = MaterialTheme.typography.headlineSmall,
                    placeholder = { Text(stringResource(R.string.cabinet_device_id)) },
                    trailingIcon = {
                        if (cabinetDeviceId.text.isNotEmpty()) {
                            // Clearing leaves the field empty, so the prefill is gone until the
                            // dialog is opened again from the menu.
                            IconButton(onClick = { cabinetDeviceId = TextFieldValue("") }) {
                                Icon(Icons.Default.Clear, contentDescription = null)
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        )
    }

    // This dialog shows whenever cabinetResult is non-null. Clearing the result closes it and
    // leaves the input dialog underneath open, so the user can retry.
    cabinetResult?.let { result ->
        AppAlertDialog(
            onDismissRequest = { cabinetResult = null },
            confirmButton = {
                TextButton(onClick = { cabinetResult = null }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.menu_open_cabinet)) },
            text = { Text(result) }
        )
    }

    if (showOctopusEnquiryDialog) {
        OctopusEnquiryDialog(
            octopusReader = octopusReader,
            onDismiss = { showOctopusEnquiryDialog = false }
        )
    }

    if (showQRCodeReaderDialog) {
        QRCodeReaderDialog(
            onDismiss = { showQRCodeReaderDialog = false }
        )
    }

    if (showSpringRotateDialog) {
        SpringRotateDialog(
            onDismiss = { showSpringRotateDialog = false }
        )
    }
}
