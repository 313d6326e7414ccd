/*
 * Wires the kiosk app together. onCreate reads the base URL once, from LocalStorage or the build
 * default, and builds the API client, MainViewModel, websocket and recording uploader for it. It
 * then starts two endless coroutines on lifecycleScope: an HTTP latency ping, and a 30-second
 * check of the daily restart and the Octopus settlement. KioskApp collects the view model's and
 * storage's flows, connects the websocket while a store is bound, and runs the page-timeout
 * countdown. It shows one screen per ScreenState inside a Context localized to the stored
 * language. Changing the base URL saves it and restarts the activity, so everything is built again
 * for the new address.
 */
package com.dalsalia

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalsalia.network.ApiService
import com.dalsalia.network.RemoteCommandHandler
import com.dalsalia.network.WebSocketManager
import com.dalsalia.network.createApiService
import com.dalsalia.services.OctopusPaymentService
import com.dalsalia.services.SelectedGroupReader
import com.dalsalia.services.dailyJobKey
import com.dalsalia.ui.binding.StoreBindingScreen
import com.dalsalia.ui.components.GatePassTheme
import com.dalsalia.ui.components.ProvideDialogHost
import com.dalsalia.ui.components.SystemSettingsController
import com.dalsalia.ui.gate.GateCheckScreen
import com.dalsalia.ui.gate.GateOpenScreen
import com.dalsalia.ui.loading.LoadingScreen
import com.dalsalia.ui.mode.ModeSelectionScreen
import com.dalsalia.ui.scan.PackageScanScreen
import com.dalsalia.ui.station.StationSelectionScreen
import com.dalsalia.ui.store.PhoneInputScreen
import com.dalsalia.ui.vending.VendingProductsScreen
import com.dalsalia.ui.verification.VerificationScreen
import com.dalsalia.utils.GateScanner
import com.dalsalia.utils.LanguageManager
import com.dalsalia.utils.LocalStorage
import com.dalsalia.utils.capture.RecordingStore
import com.dalsalia.utils.capture.RecordingUploader
import com.dalsalia.vendor.createDeviceVendor
import com.dalsalia.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Interval of the HTTP ping loop and of the websocket ping in normal use; FAST_PING_MS takes its
 * place while NetworkStateProvider asks for fast pings.
 */
private const val PING_MS = 10_000L
private const val FAST_PING_MS = 1_000L
/**
 * The daily jobs are polled, not scheduled: each pass checks whether one is due, then sleeps this
 * long.
 */
private const val DAILY_CHECK_MS = 30_000L
/**
 * How long the restart toast stays up before the app restarts.
 */
private const val RESTART_NOTICE_MS = 3_000L

/**
 * One timed request to the backend (its latest-version), in ms; 0.0, as no latency is known, when
 * it fails.
 */
private suspend fun httpPing(client: OkHttpClient, baseUrl: String): Double = withContext(Dispatchers.IO) {
    // nanoTime is monotonic, so changes to the wall clock can't skew the result; 42_500_000 ns
    // elapsed gives 42.5 ms.
    val start = System.nanoTime()
    try {
        // baseUrl is joined with no separator, so it must end in a slash, or latest-version is
        // glued onto its last path segment; use closes the response.
        client.newCall(Request.Builder().url("${baseUrl}latest-version").build()).execute().use {
            // A non-2xx reply also gives 0.0, the same as no answer.
            if (it.isSuccessful) (System.nanoTime() - start) / 1_000_000.0 else 0.0
        }
    } catch (_: Exception) {
        0.0
    }
}

/**
 * The kiosk's one activity: builds the storage, the API client and the view model, then shows the
 * screen that MainViewModel's ScreenState names.
 */
class MainActivity : ComponentActivity() {

    /**
     * Built in onCreate; onDestroy cleans it up before the activity's own teardown.
     */
    private lateinit var webSocketManager: WebSocketManager

    override fun onDestroy() {
        webSocketManager.cleanup()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val localStorage = LocalStorage(applicationContext)
        // Read once when the activity is created; every client below is built for this value until
        // the activity restarts.
        val baseUrl = localStorage.getBaseUrlBlocking() ?: BuildConfig.DEFAULT_BASE_URL
        val apiService = createApiService(baseUrl)
        // ViewModelProvider hands back the MainViewModel already kept for this activity when there
        // is one, so the factory's arguments are used only when it is first made.
        val viewModel = ViewModelProvider(
            this,
            MainViewModel.Factory(localStorage, GateScanner(applicationContext), apiService)
        )[MainViewModel::class.java]
        // The websocket targets the same base URL as the API client.
        webSocketManager = WebSocketManager(baseUrl)
        // The websocket reports the clips still to upload; those left from before are uploaded now.
        val recordingStore = RecordingStore.get(this)
        // The count is asked of the store each time the socket wants it, not fixed now.
        webSocketManager.setPendingRecordingCountProvider { recordingStore.pendingCount() }
        // Runs in lifecycleScope, so an upload still going when the activity is destroyed is
        // cancelled.
        lifecycleScope.launch { RecordingUploader.uploadPending(recordingStore, apiService) }
        val groupReader = SelectedGroupReader(applicationContext, apiService, localStorage)
        // The store id is passed as a lambda, so it is read from the view model when called, not
        // fixed here.
        webSocketManager.setCommandListener(
            RemoteCommandHandler(webSocketManager, lifecycleScope, { viewModel.storeInfo.value?.id }, groupReader)
        )
        // Set before initialize(); each mode change the view model reports is forwarded to the
        // websocket with its station id.
        viewModel.onDeviceModeChanged = { mode, stationId -> webSocketManager.updateDeviceMode(mode, stationId) }
        viewModel.initialize()
        viewModel.observeStoreInfo()
        // While the socket is down the bars fall back to the HTTP round trip to the backend.
        val httpPingLatency = MutableStateFlow(0.0)
        // A plain local var shared by setFastPing and the ping loop. The loop reads it only when
        // it starts each delay, so a switch to fast during a 10 s wait still waits that out, and
        // only then pings every 1 s.
        var httpPingMs = PING_MS
        // setFastPing changes the HTTP loop's interval and the websocket's together.
        val networkStateProvider = NetworkStateProvider(
            connectionState = webSocketManager.connectionState,
            latency = webSocketManager.latency,
            setFastPing = { fast ->
                httpPingMs = if (fast) FAST_PING_MS else PING_MS
                webSocketManager.setPingInterval(httpPingMs)
            },
            httpPingLatency = httpPingLatency
        )
        lifecycleScope.launch {
            // One client is reused for every ping; it is separate from the API client.
            val client = OkHttpClient()
            // Ends only when lifecycleScope is cancelled at destroy; a failed ping writes 0.0 over
            // the last latency.
            while (true) {
                httpPingLatency.value = httpPing(client, baseUrl)
                delay(httpPingMs)
            }
        }

        // baseUrl is the value the clients were built with, while getBaseUrl reads storage on each
        // call, so after a save and before the restart the two can differ.
        val baseUrlProvider = BaseUrlProvider(
            baseUrl = baseUrl,
            defaultBaseUrl = BuildConfig.DEFAULT_BASE_URL,
            onBaseUrlChange = { newUrl ->
                // The API client and the view model are built for one base URL: start afresh.
                lifecycleScope.launch {
                    // The save finishes before finish(), so the new activity reads the new URL in
                    // its own onCreate.
                    localStorage.saveBaseUrl(newUrl)
                    finish()
                    // The new activity is started from the finishing one's context.
                    startActivity(Intent(this@MainActivity, MainActivity::class.java))
                }
            },
            getBaseUrl = { localStorage.getBaseUrlBlocking() ?: BuildConfig.DEFAULT_BASE_URL }
        )

        // Once a day: the restart at the store's restart time, as the menu's restart does, and the
        // Octopus settlement at the selected group's sync time. Each keeps the day's key, so
        // neither runs twice that day, not even across the restart itself.
        lifecycleScope.launch {
            while (true) {
                // first() takes each stored value as it is on this pass.
                val store = localStorage.storeInfo.first()
                // A non-null key from dailyJobKey means the restart runs now; the key is stored
                // before the toast and the wait.
                dailyJobKey(store?.restartTime, localStorage.lastRestartKey.first())?.let { key ->
                    localStorage.saveLastRestartKey(key)
                    // The toast uses the activity's own Context, not the localized one KioskApp
                    // builds.
                    Toast.makeText(this@MainActivity, R.string.restart_toast, Toast.LENGTH_LONG).show()
                    delay(RESTART_NOTICE_MS)
                    // A SystemSettingsController is built just for this restart, with the same
                    // baseUrlProvider the screens get.
                    SystemSettingsController(this@MainActivity, lifecycleScope, baseUrlProvider, createDeviceVendor(this@MainActivity))
                        .restartApp()
                }
                // Settlement needs the store's id, so it is skipped while no store is bound; the
                // restart check above runs even then, with a null restart time.
                if (store != null) {
                    dailyJobKey(localStorage.octopusSyncTime.first(), localStorage.lastOctopusSyncKey.first())?.let { key ->
                        localStorage.saveLastOctopusSyncKey(key)
                        groupReader.settleAndReport(store.id)
                    }
                }
                // The wait starts after this pass's jobs are done.
                delay(DAILY_CHECK_MS)
            }
        }

        // Both providers are static composition locals that any screen below can read.
        setContent {
            CompositionLocalProvider(
                LocalBaseUrlProvider provides baseUrlProvider,
                LocalNetworkStateProvider provides networkStateProvider
            ) {
                // The theme and the dialog host wrap every screen.
                GatePassTheme {
                    ProvideDialogHost {
                        KioskApp(viewModel, localStorage, apiService)
                    }
                }
            }
        }
    }

    @Composable
    private fun KioskApp(viewModel: MainViewModel, localStorage: LocalStorage, apiService: ApiService) {
        // Each collectAsState recomposes KioskApp when its flow emits.
        val screenState by viewModel.screenState.collectAsState()
        val storeInfo by viewModel.storeInfo.collectAsState()
        val errorMessage by viewModel.errorMessage.collectAsState()
        val isLoadingBinding by viewModel.isLoadingBinding.collectAsState()
        // Defaults until storage first emits: English, no token, maintenance off.
        val language by localStorage.language.collectAsState(initial = LanguageManager.Language.ENGLISH)
        val authToken by localStorage.token.collectAsState(initial = null)
        val maintenanceMode by localStorage.maintenanceMode.collectAsState(initial = false)
        // These write through lifecycleScope, so the save outlives the composition that asked for
        // it.
        val onLanguageChange: (LanguageManager.Language) -> Unit = {
            lifecycleScope.launch { localStorage.saveLanguage(it) }
        }
        val onEnterMaintenanceMode: () -> Unit = { lifecycleScope.launch { localStorage.saveMaintenanceMode(true) } }
        val onExitMaintenanceMode: () -> Unit = { lifecycleScope.launch { localStorage.saveMaintenanceMode(false) } }
        val onClearStore: () -> Unit = { lifecycleScope.launch { localStorage.clearStoreInfo() } }
        val onGoToModeSelection: () -> Unit = { viewModel.goToModeSelection() }
        val storeHID = storeInfo?.id
        // Rebuilt only when the language changes; the returned Context carries that language's
        // resources to the screens.
        val localized = remember(language) { LanguageManager.setLanguage(this, language) }

        // The server hears from this kiosk while a store is bound.
        LaunchedEffect(storeHID) {
            // The effect reruns when the store id changes: a new id connects with that id, and
            // null disconnects.
            if (storeHID != null) webSocketManager.connect(storeHID) else webSocketManager.disconnect()
        }

        // Verification and gate opening go back to the phone input after the store's page timeout.
        var timeoutCountdown by remember { mutableIntStateOf(0) }
        // A change of screen or page timeout cancels a running countdown and starts afresh. With
        // pageTimeout 60 on Verification it shows 60 down to 1, one step a second, then goes back
        // after 60 s; moving on to GateOpen restarts it at 60.
        LaunchedEffect(screenState, storeInfo?.pageTimeout) {
            val timeout = storeInfo?.pageTimeout ?: 0
            timeoutCountdown = 0
            // A missing, zero or negative timeout, or any other screen, leaves the count at 0 and
            // never goes back.
            if (timeout <= 0 || (screenState != ScreenState.Verification && screenState != ScreenState.GateOpen)) {
                return@LaunchedEffect
            }
            for (left in timeout downTo 1) {
                timeoutCountdown = left
                delay(1000)
            }
            // Reached only when the countdown ran to its end without being cancelled.
            viewModel.goBackToPhoneInput()
        }

        // Screens get the localized Context and its configuration, so the resources they load
        // follow the chosen language.
        CompositionLocalProvider(
            LocalContext provides localized,
            LocalConfiguration provides localized.resources.configuration
        ) {
            when (screenState) {
                // Binding passes the activity itself to bindStore; onStoreBound does nothing.
                ScreenState.Binding -> StoreBindingScreen(
                    onStoreBound = {},
                    onBindStore = { code -> viewModel.bindStore(code, this) },
                    isLoading = isLoadingBinding,
                    errorMessage = errorMessage,
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    storeInfo = storeInfo,
                    onDismissError = { viewModel.clearError() },
                    apiService = apiService
                )
                // stations and isLoadingModes are collected inside this branch, so those
                // subscriptions exist only while the screen is shown.
                ScreenState.ModeSelection -> ModeSelectionScreen(
                    storeHID = storeHID,
                    authToken = authToken,
                    apiService = apiService,
                    maintenanceMode = maintenanceMode,
                    onEnterMaintenanceMode = onEnterMaintenanceMode,
                    onExitMaintenanceMode = onExitMaintenanceMode,
                    stations = viewModel.stations.collectAsState().value,
                    vendingGroups = viewModel.vendingGroups.collectAsState().value,
                    isLoading = viewModel.isLoadingModes.collectAsState().value,
                    errorMessage = errorMessage,
                    onGateSelected = { viewModel.selectGateMode() },
                    onGroupSelected = { viewModel.selectVendingGroup(it) },
                    onStationSelected = { viewModel.selectStation(it, language) },
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    info = storeInfo,
                    onClearStore = onClearStore
                )
                ScreenState.StationSelection -> StationSelectionScreen(
                    storeHID = storeHID,
                    authToken = authToken,
                    maintenanceMode = maintenanceMode,
                    onEnterMaintenanceMode = onEnterMaintenanceMode,
                    onExitMaintenanceMode = onExitMaintenanceMode,
                    stations = viewModel.stations.collectAsState().value,
                    isLoading = viewModel.isLoadingModes.collectAsState().value,
                    errorMessage = errorMessage,
                    onStationSelected = { viewModel.selectStation(it, language) },
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    storeInfo = storeInfo,
                    onGoToModeSelection = onGoToModeSelection,
                    onClearStore = onClearStore,
                    apiService = apiService
                )
                // scanPackage gets the localized Context rather than the activity.
                ScreenState.PackageScan -> PackageScanScreen(
                    storeHID = storeHID,
                    authToken = authToken,
                    apiService = apiService,
                    maintenanceMode = maintenanceMode,
                    onEnterMaintenanceMode = onEnterMaintenanceMode,
                    onExitMaintenanceMode = onExitMaintenanceMode,
                    stationName = viewModel.stationName.collectAsState().value,
                    onScan = { code -> viewModel.scanPackage(code, localized) },
                    onBack = { viewModel.resetScan() },
                    scanState = viewModel.scanState.collectAsState().value,
                    orderNumber = viewModel.orderNumber.collectAsState().value,
                    resultMessage = viewModel.scanMessage.collectAsState().value,
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    storeInfo = storeInfo,
                    onGoToModeSelection = onGoToModeSelection,
                    onClearStore = onClearStore
                )
                ScreenState.GateCheck -> GateCheckScreen(
                    state = viewModel.gateCheckState.collectAsState().value,
                    onRetry = { viewModel.startGateCheck() },
                    storeHID = storeHID,
                    authToken = authToken,
                    apiService = apiService,
                    maintenanceMode = maintenanceMode,
                    onEnterMaintenanceMode = onEnterMaintenanceMode,
                    onExitMaintenanceMode = onExitMaintenanceMode,
                    currentLanguage = language,
                    storeInfo = storeInfo,
                    onGoToModeSelection = onGoToModeSelection,
                    onClearStore = onClearStore
                )
                ScreenState.PhoneInput -> PhoneInputScreen(
                    storeHID = storeHID,
                    authToken = authToken,
                    apiService = apiService,
                    maintenanceMode = maintenanceMode,
                    onEnterMaintenanceMode = onEnterMaintenanceMode,
                    onExitMaintenanceMode = onExitMaintenanceMode,
                    onPhoneEntered = { phone -> viewModel.sendVerificationCode(phone) },
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    storeInfo = storeInfo,
                    onGoToModeSelection = onGoToModeSelection,
                    onClearStore = onClearStore,
                    isSending = viewModel.isSendingCode.collectAsState().value
                )
                // getCurrentPhone and getServicePhone are plain calls, not observed flows: their
                // values are taken at recomposition, and a change alone doesn't redraw the screen.
                ScreenState.Verification -> VerificationScreen(
                    storeHID = storeHID,
                    authToken = authToken,
                    apiService = apiService,
                    maintenanceMode = maintenanceMode,
                    onEnterMaintenanceMode = onEnterMaintenanceMode,
                    onExitMaintenanceMode = onExitMaintenanceMode,
                    phoneNumber = viewModel.getCurrentPhone(),
                    onVerify = { code -> viewModel.verifyAndOpenGate(code) },
                    onBack = { viewModel.goBackToPhoneInput() },
                    servicePhone = viewModel.getServicePhone(),
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    storeInfo = storeInfo,
                    errorMessage = errorMessage,
                    isSending = viewModel.isSendingCode.collectAsState().value,
                    isVerifying = viewModel.isVerifyingCode.collectAsState().value,
                    timeoutCountdown = timeoutCountdown,
                    onGoToModeSelection = onGoToModeSelection,
                    onClearStore = onClearStore,
                    onRetry = { viewModel.resendVerificationCode() },
                    currentChannel = viewModel.currentChannel.collectAsState().value,
                    onOpenChannelSelection = { viewModel.openChannelSelection() },
                    voiceCallLanguage = viewModel.voiceCallLanguage.collectAsState().value,
                    channelOptions = viewModel.channelOptions.collectAsState().value,
                    onChannelConfirmed = { viewModel.resendVerificationCode(it) },
                    onDismissChannelSelection = { viewModel.closeChannelSelection() }
                )
                // A null closing countdown is shown as 0.
                ScreenState.GateOpen -> GateOpenScreen(
                    storeHID = storeHID,
                    authToken = authToken,
                    apiService = apiService,
                    maintenanceMode = maintenanceMode,
                    onEnterMaintenanceMode = onEnterMaintenanceMode,
                    onExitMaintenanceMode = onExitMaintenanceMode,
                    gateState = viewModel.gateOpenState.collectAsState().value,
                    closingCountdown = viewModel.closingCountdown.collectAsState().value ?: 0,
                    closeAfterSeconds = viewModel.closeAfterSeconds.collectAsState().value,
                    onRetry = { viewModel.retryOpenGate() },
                    onCloseDoor = { viewModel.closeDoor() },
                    onBack = { viewModel.goBackToPhoneInput() },
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    storeInfo = storeInfo,
                    timeoutCountdown = timeoutCountdown,
                    onGoToModeSelection = onGoToModeSelection,
                    onClearStore = onClearStore
                )
                ScreenState.VendingProducts -> {
                    // The group id is null until storage emits, or while no group is selected.
                    val groupId = localStorage.selectedVendingGroupId.collectAsState(initial = null).value
                    // Products need both the store id and the group id; if either is missing, the
                    // loading screen shows instead. The remember below keeps one
                    // OctopusPaymentService for as long as apiService stays the same.
                    if (storeHID == null || groupId == null) LoadingScreen() else VendingProductsScreen(
                        storeHID = storeHID,
                        groupId = groupId,
                        authToken = authToken,
                        apiService = apiService,
                        octopusPaymentService = remember(apiService) { OctopusPaymentService(apiService) },
                        maintenanceMode = maintenanceMode,
                        onEnterMaintenanceMode = onEnterMaintenanceMode,
                        onExitMaintenanceMode = onExitMaintenanceMode,
                        currentLanguage = language,
                        onLanguageChange = onLanguageChange,
                        storeInfo = storeInfo,
                        onGoToModeSelection = onGoToModeSelection,
                        onClearStore = onClearStore
                    )
                }
                ScreenState.Loading -> LoadingScreen()
            }
        }
    }
}
