/*
 * Builds the maintenance menu: a root list of section entries anchored under a given rectangle, a
 * submenu panel opened beside the selected entry, and the dialogs those entries open. While
 * expanded, MainMenu registers a MenuOverlay with LocalDialogHost, which draws a full-screen
 * scrim, the root column and the submenu. Root entries write their on-screen bounds into a shared
 * map that MenuOverlay reads to place the submenu. Settings, device and system actions go through
 * the system settings controller, and its isProcessing flag disables those items while something
 * runs. Dialog flags live in MainMenu and are composed outside the expanded check, so a dialog
 * opened from the menu can outlive the menu.
 */
package com.dalsalia.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dalsalia.LocalBaseUrlProvider
import com.dalsalia.R
import com.dalsalia.data.StoreInfo
import com.dalsalia.hardware.octopus.OctopusReaderFactory
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.topbar.BaseUrlInputDialog
import com.dalsalia.ui.vending.octopus.OctopusEnquiryDialog
import com.dalsalia.utils.LocalStorage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient


/**
 * Every flag and value below is remembered here rather than in the overlay, so it survives the
 * overlay being unregistered when the menu closes. Because of this, the dialogs keyed on them keep
 * working after onDismiss.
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
    // The section whose submenu is open, or null while only the root list shows. It is reset to
    // null on each opening by the LaunchedEffect keyed on expanded.
    var expandedSection by remember { mutableStateOf<MenuSection?>(null) }
    var showCabinetInputDialog by remember { mutableStateOf(false) }
    // The field starts with this default id, and the selection at index 6 puts the cursor after
    // the sixth character, which is the end of the text, so typing appends. The CABINET entry
    // resets the field to the same value each time it is chosen.
    var cabinetDeviceId by remember { mutableStateOf(TextFieldValue("800000", selection = TextRange(6))) }
    var cabinetResult by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    var showSpringRotateDialog by remember { mutableStateOf(false) }
    var showOctopusEnquiryDialog by remember { mutableStateOf(false) }
    var showQRCodeReaderDialog by remember { mutableStateOf(false) }
    // Some flags are kept as raw MutableState holders and also read through delegates, because
    // saveBaseUrl is handed the holders so it can write them from inside a coroutine.
    val showBaseUrlDialogState = remember { mutableStateOf(false) }
    var showBaseUrlDialog by showBaseUrlDialogState
    // Tri-state: null hides the rotate confirmation, false asks for counter-clockwise and true for
    // clockwise. The value is passed straight to rotateScreen.
    var showRotateConfirmDialog by remember { mutableStateOf<Boolean?>(null) }
    var showClearStoreConfirmDialog by remember { mutableStateOf(false) }
    val showBaseUrlErrorState = remember { mutableStateOf(false) }
    var showBaseUrlError by showBaseUrlErrorState
    // A snapshot map from section to its entry's bounds in root coordinates. SectionEntry fills it
    // and MenuOverlay reads it, so a change to an entry's position recomposes the submenu
    // placement.
    val itemBounds = remember { mutableStateMapOf<MenuSection, IntRect>() }
    // Holds the restart time text for the daily restart item. The collector below updates it, and
    // null means restart is off.
    val todayRestartTime = remember { mutableStateOf<String?>(null) }

    val baseUrlProvider = LocalBaseUrlProvider.current
    val baseUrl = baseUrlProvider.baseUrl
    val defaultBaseUrl = baseUrlProvider.defaultBaseUrl
    val onBaseUrlChange = baseUrlProvider.onBaseUrlChange

    val context = LocalContext.current
    val localStorage = remember { LocalStorage(context) }
    val coroutineScope = rememberCoroutineScope()

    var isOpeningCabinet by remember { mutableStateOf(false) }
    val baseUrlErrorMessageState = remember { mutableStateOf("") }
    val baseUrlErrorMessage by baseUrlErrorMessageState
    val isValidatingBaseUrlState = remember { mutableStateOf(false) }
    val isValidatingBaseUrl by isValidatingBaseUrlState

    val lifecycleOwner = LocalLifecycleOwner.current

    // Built once per MainMenu with 10-second connect and read timeouts. It is only used by passing
    // it to saveBaseUrl when a new base URL is confirmed.
    val httpClient = remember {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    // Created once with a fixed serial device path and handed to OctopusEnquiryDialog each time
    // that dialog opens, so every enquiry shares the same reader instance.
    val octopusReader = remember {
        OctopusReaderFactory.create(context, "/dev/ttyS0")
    }

    // Keyed on Unit, so it collects for as long as MainMenu stays composed. A null store info sets
    // the time to null, which shows the "off" label. A blank restart time is also treated as none
    // by getRestartTimeForToday.
    LaunchedEffect(Unit) {
        localStorage.storeInfo.collect { storeInfo ->
            todayRestartTime.value = storeInfo?.let {
                getRestartTimeForToday(it)
            }
        }
    }

    // Sets isOpeningCabinet for the duration of the request. This disables the CABINET entry, the
    // dialog's confirm button and its text field. With no apiService the result stays null and no
    // result dialog appears.
    fun openCabinet() {
        coroutineScope.launch {
            isOpeningCabinet = true
            cabinetResult = apiService?.let {
                // The store id and the token only count when non-empty. The token is used only
                // when a store is present. An empty device id text is sent as null rather than as
                // an empty string.
                val hasStore = !storeHID.isNullOrEmpty()
                requestOpenCabinet(
                    it, hasStore, storeHID, cabinetDeviceId.text.ifEmpty { null },
                    hasStore && !authToken.isNullOrEmpty(), authToken, context
                )
            }
            // This is cleared after the request returns. If requestOpenCabinet throws, this line
            // is skipped and the flag stays true.
            isOpeningCabinet = false
        }
    }

    // Each time the menu opens it starts on the root list with no submenu, and the display density
    // is re-read so the display checkbox reflects the current value.
    LaunchedEffect(expanded) {
        if (expanded) {
            expandedSection = null
            systemSettingsController.refreshDisplayDensity()
        }
    }

    // On every resume the controller state is invalidated and the density re-read. This covers
    // settings changed in screens the menu launches, such as Wi-Fi or mobile network settings,
    // while this activity was paused.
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

    // Only intercepts back while the menu is expanded. Otherwise back presses go to whatever else
    // handles them.
    BackHandler(enabled = expanded, onBack = onDismiss)

    // The target density value differs when isHzmct is set. The display item is checked only on an
    // exact match with the value for the current device kind.
    val is240DpiAtTarget = if (systemSettingsController.isHzmct) {
        systemSettingsController.displayDensity == 186
    } else {
        systemSettingsController.displayDensity == 240
    }
    // The font scale is compared as text, so only that exact spelling counts as being at the
    // target.
    val isFontAtTarget = systemSettingsController.getFontScale() == "1.3"
    // Read so that controller state changes trigger recomposition.
    systemSettingsController.stateVersion
    // Most settings, device and system items take their enabled state from this flag. The spring,
    // octopus, QR code and store items ignore it.
    val isAnyOperationInProgress = systemSettingsController.isProcessing

    // Each entry records its own bounds under its section key, so the submenu can be placed beside
    // the right row. The store entry only appears when a store name and both store callbacks are
    // given.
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
            SectionEntry(
                label = stringResource(R.string.menu_section_store),
                section = MenuSection.STORE,
                expandedSection = expandedSection,
                onExpand = { expandedSection = it },
                onMeasured = { itemBounds[MenuSection.STORE] = it }
            )
        }
    }

    // Chooses the submenu rows from expandedSection. It is composed inside the overlay, so it
    // reads the current section each time the overlay recomposes.
    val submenuContent: @Composable ColumnScope.() -> Unit = {
        when (expandedSection) {
            MenuSection.SETTINGS -> {
                // With an SSID the label names the network; with none it falls back to the "not
                // connected" text. The checkbox shows the Wi-Fi state independently of the label.
                val wifiLabel = systemSettingsController.getWifiSsid()?.let {
                    stringResource(R.string.menu_wifi_network, it)
                }
                MenuItem(
                    label = wifiLabel ?: stringResource(R.string.menu_wifi_not_connected),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isWifiOn(),
                    onClick = {
                        systemSettingsController.launchWifiSettings()
                    }
                )

                // A carrier name, when present, is formatted into the label. Otherwise the generic
                // mobile data label is used.
                val mobileDataCarrierName = systemSettingsController.getMobileDataCarrierName()
                val mobileDataLabel = mobileDataCarrierName?.let {
                    stringResource(R.string.menu_mobile_data_network, it)
                } ?: stringResource(R.string.menu_mobile_data)
                MenuItem(
                    label = mobileDataLabel,
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isMobileDataOn(),
                    onClick = {
                        systemSettingsController.launchMobileNetworkSettings()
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

                // Checked from is240DpiAtTarget above, which picks its target density by device
                // kind.
                MenuItem(
                    label = stringResource(R.string.menu_display),
                    enabled = !isAnyOperationInProgress,
                    isChecked = is240DpiAtTarget,
                    onClick = {
                        systemSettingsController.setDisplaySize()
                    }
                )

                // The brightness checkbox is ticked only when the controller reports exactly 200.
                // Any other level leaves it unticked.
                MenuItem(
                    label = stringResource(R.string.menu_brightness),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.getBrightness() == 200,
                    onClick = {
                        systemSettingsController.toggleBrightness()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_font),
                    enabled = !isAnyOperationInProgress,
                    isChecked = isFontAtTarget,
                    onClick = {
                        systemSettingsController.setFontSize()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_volume),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isVolumeMaxed(),
                    onClick = {
                        systemSettingsController.toggleVolume()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_pointer),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isPointerLocationEnabled(),
                    onClick = {
                        systemSettingsController.togglePointerLocation()
                    }
                )

                MenuItem(
                    label = stringResource(R.string.menu_status_bar),
                    enabled = !isAnyOperationInProgress,
                    isChecked = systemSettingsController.isStatusBarHidden(),
                    onClick = {
                        systemSettingsController.toggleStatusBar()
                    }
                )

                // The three-button navigation toggle is offered only when the controller reports a
                // system build.
                if (systemSettingsController.isSystemBuild) {
                    MenuItem(
                        label = stringResource(R.string.menu_three_button_nav),
                        enabled = !isAnyOperationInProgress,
                        isChecked = systemSettingsController.isThreeButtonNav(),
                        onClick = {
                            systemSettingsController.toggleThreeButtonNavigation()
                        }
                    )
                }

                // This row is display-only: it is always disabled with an empty click handler. It
                // is checked whenever a restart time exists.
                val restartTime = todayRestartTime.value
                val restartLabel = restartTime?.let {
                    stringResource(R.string.menu_daily_restart, it)
                }
                MenuItem(
                    label = restartLabel ?: stringResource(R.string.menu_daily_restart_off),
                    enabled = false,
                    isChecked = restartTime != null,
                    onClick = {}
                )
            }

            // The door actions carry no checkbox and are only gated by the controller's processing
            // flag.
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
                // Gated on isOpeningCabinet rather than the controller flag. Choosing it resets
                // the device id to its default, clears any previous result and opens the input
                // dialog.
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
                // The spring, octopus and QR code entries are always enabled. Each only sets the
                // flag that shows its dialog below.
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

            // System actions are all gated on the controller's processing flag. They call the
            // controller directly except for the base URL entry, which opens the local dialog.
            MenuSection.SYSTEM -> {
                MenuItem(
                    label = stringResource(R.string.menu_play_audio),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.playTestAudio()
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
                        systemSettingsController.forceStopOtherApps()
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
                // The label gives precedence to installing, then to a running download with its
                // progress, then to the plain install text. For example, with downloadProgress
                // non-null and isInstalling false, the downloading label is shown.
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
                        if (systemSettingsController.downloadProgress != null) {
                            // A tap during a download cancels it; otherwise the tap starts
                            // fetching and installing the latest APK.
                            systemSettingsController.cancelDownload()
                        } else {
                            systemSettingsController.installLatestApk()
                        }
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_reboot),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.confirmReboot()
                    }
                )
                MenuItem(
                    label = stringResource(R.string.menu_shutdown),
                    enabled = !isAnyOperationInProgress,
                    onClick = {
                        systemSettingsController.confirmShutdown()
                    }
                )
                // The rotate entries only exist when isHzmct is set. They do not rotate directly
                // but open the confirmation with the chosen direction.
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

            // storeName is already known non-null here because the STORE entry is only built in
            // that case. The name row is disabled and serves as a heading.
            MenuSection.STORE -> {
                if (storeName != null) {
                    MenuItem(
                        label = storeName,
                        enabled = false,
                        onClick = { }
                    )
                }
                MenuItem(
                    label = stringResource(R.string.go_to_mode_selection),
                    enabled = true,
                    onClick = {
                        onGoToModeSelection?.invoke()
                        onDismiss()
                    }
                )
                // The menu is dismissed first and the confirmation flag set afterwards. The
                // confirmation dialog is composed outside the expanded block, so it still shows
                // once the overlay has been unregistered.
                MenuItem(
                    label = stringResource(R.string.clear_store),
                    enabled = true,
                    accentColor = MaterialTheme.colorScheme.error,
                    onClick = {
                        onDismiss()
                        showClearStoreConfirmDialog = true
                    }
                )
                // The exit entry appears only when a callback is provided. It runs the callback
                // before closing the menu.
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

            // With no section selected, no submenu rows are produced.
            null -> Unit
        }
    }

    // The menu is only drawn through a dialog host. When LocalDialogHost provides null, expanding
    // draws nothing.
    if (expanded) {
        val dialogHost = LocalDialogHost.current
        if (dialogHost != null) {
            // The overlay lambda is remembered once, so these holders let it read the latest
            // anchor, dismiss callback and content lambdas on every call instead of the values
            // from its first composition.
            val latestAnchor = rememberUpdatedState(anchorBounds)
            val latestOnDismiss = rememberUpdatedState(onDismiss)
            val latestRootContent = rememberUpdatedState(rootMenuContent)
            val latestSubmenuContent = rememberUpdatedState(submenuContent)
            // Created once and registered with the dialog host; always reads the latest values.
            val overlay = remember<@Composable () -> Unit> {
                {
                    // expandedSection is read through its delegate inside the lambda, so each
                    // invocation sees the current section even though the lambda itself never
                    // changes.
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
            // Registration lasts while the menu is expanded and the host is unchanged. Leaving the
            // expanded branch or getting a new host runs onDispose, which unregisters with the id
            // the host returned.
            DisposableEffect(dialogHost) {
                val registrationId = dialogHost.register(overlay)
                onDispose {
                    dialogHost.unregister(registrationId)
                }
            }
        }
    }

    // Composed whether or not the menu is expanded, so the controller's own dialogs are not tied
    // to the menu's visibility.
    SystemSettingsDialogs(systemSettingsController)

    // Confirming runs onClearStore, dismisses the menu again, which is harmless if it is already
    // closed, and hides the dialog. Cancel or an outside tap only hides it.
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

    // The confirm action launches saveBaseUrl in the menu's coroutine scope. It passes the current
    // and default URLs, the storage, the change callback, the shared client and the state holders
    // for the dialog, validation and error.
    if (showBaseUrlDialog) {
        BaseUrlInputDialog(
            currentBaseUrl = baseUrl,
            defaultBaseUrl = defaultBaseUrl,
            isValidating = isValidatingBaseUrl,
            onDismiss = { showBaseUrlDialog = false },
            onConfirm = { newBaseUrl ->
                coroutineScope.launch {
                    saveBaseUrl(
                        newBaseUrl, defaultBaseUrl, baseUrl, localStorage, onBaseUrlChange,
                        showBaseUrlDialogState, isValidatingBaseUrlState, httpClient,
                        baseUrlErrorMessageState, showBaseUrlErrorState
                    )
                }
            }
        )
    }

    // Shows baseUrlErrorMessage, read through its delegate, whenever the error flag is set. OK or
    // an outside tap clears only the flag.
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

    // Shown while the tri-state holds a direction. That direction picks the title and is passed to
    // rotateScreen on confirm. Confirming also closes the menu before resetting the state to null.
    showRotateConfirmDialog?.let { clockwise ->
        AppAlertDialog(
            onDismissRequest = { showRotateConfirmDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    systemSettingsController.rotateScreen(clockwise)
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

    // Keyed on Unit inside the branch, so the focus request runs once each time the dialog enters
    // composition, not on every recomposition.
    if (showCabinetInputDialog) {
        LaunchedEffect(Unit) {
            // requestFocus throws when the requester is not yet attached to a composed node.
            // Waiting first gives the dialog's text field time to attach before the call.
            delay(100)
            focusRequester.requestFocus()
        }

        // Confirm only calls openCabinet and leaves this dialog open, so the result dialog below
        // appears alongside it. Confirm and the field are disabled while a request is in flight.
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
                    placeholder = { Text(stringResource(R.string.cabinet_device_id_title)) },
                    trailingIcon = {
                        if (cabinetDeviceId.text.isNotEmpty()) {
                            // Clearing leaves an empty text, which openCabinet sends as a null
                            // device id.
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

    // Shown while a result string is present. OK or an outside tap clears it to null, which hides
    // the dialog.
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

    // The octopus, QR code and spring dialogs are each shown while their flag is true. Each
    // dialog's onDismiss clears its own flag.
    if (showOctopusEnquiryDialog) {
        OctopusEnquiryDialog(
            reader = octopusReader,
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

// Small state accessors of the main menu, and the composables that draw its entries and panels.

private fun readMenuFlag1(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuFlag4(state: MutableState<Boolean?>): Boolean? = state.value
private fun readMenuFlag7(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag8(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuText10(state: MutableState<TextFieldValue>): TextFieldValue = state.value
private fun readMenuFlag14(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag15(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuName17(state: MutableState<String?>): String? = state.value
private fun readMenuFlag20(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag21(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuFlag23(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag24(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuFlag26(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag27(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuSection29(state: MutableState<MenuSection?>): MenuSection? = state.value

private fun readMenuName33(state: MutableState<String?>): String? = state.value

private fun readMenuFlag37(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag38(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuFlag40(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag41(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenuName43(state: MutableState<String?>): String? = state.value

private fun readMenuFlag46(state: MutableState<Boolean>): Boolean = state.value
private fun writeMenuFlag47(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun SectionEntry(
    label: String,
    section: MenuSection,
    expandedSection: MenuSection?,
    onExpand: (MenuSection?) -> Unit,
    onMeasured: (IntRect) -> Unit,
) {
    // The Box wrapper exists so onGloballyPositioned measures the whole entry row. It reports
    // after every layout pass, so the stored bounds follow scrolling or the entrance animation.
    Box(
        modifier = Modifier.onGloballyPositioned { coords ->
            val r = coords.boundsInRoot()
            // Float root bounds are truncated to whole pixels, so for example a left edge of 12.7
            // becomes 12.
            onMeasured(IntRect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()))
        }
    ) {
        // Tapping the open section closes it; tapping another one opens that one.
        MenuItem(label, true, expandable = true, selected = expandedSection == section, onClick = {
            onExpand(if (expandedSection == section) null else section)
        })
    }
}

/**
 * Layered menu overlay rendered on top of the whole screen.
 *
 * The root menu is positioned like a dropdown — directly under the anchor —
 * and animates in like a dropdown (fade + vertical expand). When [expandedSection] is non-null and its
 * bounds are known, the submenu content opens BESIDE that menu item, flush with its top.
 *
 * @param rootBounds anchor bounds in root coordinates.
 * @param expandedSection active submenu section, or null while only the root menu is open.
 * @param onDismiss called when the scrim under all menus is tapped.
 */
@Composable
private fun MenuOverlay(
    rootBounds: IntRect,
    expandedSection: MenuSection?,
    sectionBounds: Map<MenuSection, IntRect>,
    onDismiss: () -> Unit,
    rootContent: @Composable ColumnScope.() -> Unit,
    submenuContent: @Composable ColumnScope.() -> Unit,
) {
    // Widths and the 8dp margin are turned into pixels once, so they can be compared with the
    // anchor and item bounds, which are already in pixels.
    val density = LocalDensity.current
    val rootWidthPx = with(density) { RootMenuWidth.roundToPx() }
    val subWidthPx = with(density) { SubmenuWidth.roundToPx() }
    val marginPx = with(density) { 8.dp.roundToPx() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth and maxHeight are the overlay's own size. The root and submenu placement math
        // treats them as the screen size.
        val screenWidthPx = with(density) { maxWidth.roundToPx() }
        val screenHeightPx = with(density) { maxHeight.roundToPx() }

        // Dismiss scrim (single source of truth for outside-click dismissal).
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onDismiss() },
        )

        // Root menu — anchored like a dropdown under the anchor, kept inside the screen width.
        val rootX = rootBounds.left.coerceAtMost((screenWidthPx - rootWidthPx - marginPx).coerceAtLeast(0))
        // rootX clamps the anchor's left edge so the menu's right side stays a margin inside the
        // screen. For example, with a 1080px width, a 300px menu and a 12px margin the limit is
        // 768, so an anchor at 900 moves to 768 while one at 100 stays put. A screen narrower than
        // menu plus margin clamps to 0.
        val rootY = rootBounds.bottom
        // The root list starts at the anchor's bottom edge. Its height is capped at the space left
        // below it minus the margin, and the list scrolls past that.
        val rootMaxHeight = with(density) { (screenHeightPx - rootY - marginPx).toDp() }

        // Entrance animation: fade + vertical expand from the top.
        var shown by remember { mutableStateOf(false) }
        // shown starts false and flips after the first composition, because AnimatedVisibility
        // plays its enter transition only on a change from hidden to visible.
        LaunchedEffect(Unit) { shown = true }
        AnimatedVisibility(
            visible = shown,
            modifier = Modifier.offset { IntOffset(rootX, rootY) },
            enter = fadeIn(tween(150), initialAlpha = 0f) +
                expandVertically(tween(150), expandFrom = Alignment.Top),
        ) {
            // The root list is a plain column without its own background or click handling. Each
            // MenuItem row draws its own content.
            Column(Modifier.width(RootMenuWidth).heightIn(max = rootMaxHeight)) {
                rootContent()
            }
        }

        // Submenu for the hovered item: to its RIGHT if it fits, otherwise to its left, flush with the item's top.
        val hovered = expandedSection?.let { sectionBounds[it] }
        // The submenu needs both a selected section and that section's recorded bounds, so it
        // waits until the entry has been positioned at least once.
        if (expandedSection != null && hovered != null) {
            // Example: with a 1080px width, a 360px panel and a 12px margin, an item whose right
            // edge is 400 fits (772 ≤ 1080), so the panel starts at x=400. An item whose right
            // edge is 1000 does not fit, so the panel goes to its left at left − 360, clamped at
            // 0.
            val fitsRight = hovered.right + subWidthPx + marginPx <= screenWidthPx
            val subX = if (fitsRight) hovered.right else (hovered.left - subWidthPx).coerceAtLeast(0)
            val subY = hovered.top
            // The panel's top aligns with the item's top. Its height is capped at the space left
            // down to the bottom margin, and the content scrolls past that.
            val subMaxHeight = with(density) { (screenHeightPx - subY - marginPx).toDp() }
            MenuPanel(
                width = SubmenuWidth,
                maxHeight = subMaxHeight,
                content = submenuContent,
                modifier = Modifier.offset { IntOffset(subX, subY) },
            )
        }
    }
}

/** Root menu expanded width. */
val RootMenuWidth = 200.dp

/** Submenu panel width. */
private val SubmenuWidth = 240.dp

/**
 * Used for the submenu. The width is fixed and the height grows with the content up to maxHeight,
 * beyond which the inner column scrolls.
 */
@Composable
internal fun MenuPanel(
    width: Dp,
    maxHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = MaterialTheme.shapes.extraSmall
    val surfaceColor = MaterialTheme.colorScheme.surface
    val interactionSource = remember { MutableInteractionSource() }
    // The empty click handler makes taps on the panel's padding or blank area land here instead of
    // on the scrim behind it, which would dismiss the whole menu.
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
        // Scrolling is applied before the padding, so the 8dp vertical padding scrolls along with
        // the rows rather than staying fixed at the panel edges.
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

/**
 * A single menu row. An optional checkbox goes in the leading slot and an optional arrow in the
 * trailing slot, and the row's colors follow enabled and accentColor.
 */
@Composable
private fun MenuItem(
    label: String,
    enabled: Boolean,
    accentColor: Color = MaterialTheme.colorScheme.onSurface,
    isChecked: Boolean? = null,
    expandable: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    val contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    // This one size is used for both the leading checkbox and the trailing arrow icon.
    val trailingIconSize = 20.dp

    // A null isChecked means no checkbox at all. onCheckedChange is null so the checkbox takes no
    // clicks itself, and the row's onClick handles toggling.
    val leading: (@Composable () -> Unit)? = if (isChecked != null) {
        {
            Checkbox(
                checked = isChecked,
                onCheckedChange = null,
                modifier = Modifier.size(trailingIconSize)
            )
        }
    } else null

    // Only expandable rows, the section entries, get a right arrow. It is tinted like the label,
    // including the dimmed color when the row is disabled.
    val trailing: (@Composable () -> Unit)? = if (expandable) {
        {
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(trailingIconSize),
                tint = if (enabled) accentColor else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            )
        }
    } else null

    // A faint primary tint marks the section whose submenu is currently open; other rows have a
    // transparent background.
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent

    // The background is applied before the start padding, so the tint spans the full row while
    // only the content is shifted right by 8dp.
    DropdownMenuItem(
        text = {
            Text(
                label,
                color = if (enabled) accentColor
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

/**
 * Today's restart time of the store, or null when it has none (blank counts as none).
 */
private fun getRestartTimeForToday(storeInfo: StoreInfo): String? =
    storeInfo.restartTime?.takeIf { it.isNotBlank() }
