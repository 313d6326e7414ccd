/*
 * Kiosk screen controller that binds the device to a store, routes it to the stored device mode
 * (gate sign-in, parcel scanning at a station, or vending), and drives the gate flow from network
 * discovery through phone verification to opening and the close countdown. Each piece of UI state
 * is a private MutableStateFlow exposed read-only, while currentPhone, currentToken and stationId
 * are plain fields that carry data from one call to the next. The gate path runs startGateCheck,
 * then sendVerificationCode, then verifyAndOpenGate or the staff shortcut, then signInAndOpenGate
 * and openGateWithToken. LocalStorage holds the binding and mode, so initialize or
 * observeStoreInfo must run before the screens leave Loading. sendVerificationCode has to run
 * before resend, channel options or verification, because those reuse the phone it stores.
 */
package com.dalsalia.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalsalia.R
import com.dalsalia.ScreenState
import com.dalsalia.data.Station
import com.dalsalia.data.StoreInfo
import com.dalsalia.data.VendingGroup
import com.dalsalia.hardware.HardwareManagerImpl
import com.dalsalia.network.ApiService
import com.dalsalia.network.ChannelOption
import com.dalsalia.network.ChannelOptionsResponse
import com.dalsalia.services.GateOpenResult
import com.dalsalia.services.GateOpeningService
import com.dalsalia.services.PackageScanService
import com.dalsalia.services.ScanErrorKind
import com.dalsalia.services.ScanResult
import com.dalsalia.services.SendCodeResult
import com.dalsalia.services.SignInResult
import com.dalsalia.ui.gate.GateCheckState
import com.dalsalia.ui.gate.GateOpenState
import com.dalsalia.ui.scan.ScanState
import com.dalsalia.utils.LanguageManager
import com.dalsalia.utils.GateScanResult
import com.dalsalia.utils.GateScanner
import com.dalsalia.utils.LocalStorage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(
    private val localStorage: LocalStorage,
    private val gateScanner: GateScanner,
    private val apiService: ApiService
) : ViewModel() {

    private var currentGateDeviceId: Int? = null
    private var currentGateIp: String? = null

    /**
     * Built here rather than injected, and shared with gateOpeningService, so every gate command
     * goes through this one instance.
     */
    private val hardwareManager = HardwareManagerImpl()
    private val gateOpeningService = GateOpeningService(apiService, hardwareManager)
    private val packageScanService = PackageScanService(apiService)

    /**
     * Told the device mode and station whenever a mode is chosen, so the server knows what this
     * kiosk does.
     */
    var onDeviceModeChanged: (mode: String, stationId: Int?) -> Unit = { _, _ -> }

    /**
     * Stays Loading until initialize or bindStore routes; observeStoreInfo deliberately ignores
     * store changes while this is Loading.
     */
    private val _screenState = MutableStateFlow<ScreenState>(ScreenState.Loading)
    val screenState: StateFlow<ScreenState> = _screenState.asStateFlow()

    private val _storeInfo = MutableStateFlow<StoreInfo?>(null)
    val storeInfo: StateFlow<StoreInfo?> = _storeInfo.asStateFlow()

    private val _gateCheckState = MutableStateFlow<GateCheckState>(GateCheckState.Checking)
    val gateCheckState: StateFlow<GateCheckState> = _gateCheckState.asStateFlow()

    private val _gateOpenState = MutableStateFlow<GateOpenState>(GateOpenState.Loading)
    val gateOpenState: StateFlow<GateOpenState> = _gateOpenState.asStateFlow()

    /**
     * Reset to 0 whenever an opening starts or the visitor returns to phone input, and updated
     * with the remaining value while a close countdown runs.
     */
    private val _closingCountdown = MutableStateFlow<Int?>(0)
    val closingCountdown: StateFlow<Int?> = _closingCountdown.asStateFlow()

    /**
     * Null until an opening succeeds; a null from the server means no countdown is started.
     */
    private val _closeAfterSeconds = MutableStateFlow<Int?>(null)
    val closeAfterSeconds: StateFlow<Int?> = _closeAfterSeconds.asStateFlow()

    /**
     * Taken as-is from the last successful send, and 0 until a code has been sent.
     */
    private val _canRetryAt = MutableStateFlow(0L)
    val canRetryAt: StateFlow<Long> = _canRetryAt.asStateFlow()

    /**
     * The channel the server says the last code went by, and the language of a voice call.
     */
    private val _currentChannel = MutableStateFlow("whatsapp")
    val currentChannel: StateFlow<String> = _currentChannel.asStateFlow()

    /**
     * Empty until a send succeeds; it is then replaced by the server's value on every successful
     * send.
     */
    private val _voiceCallLanguage = MutableStateFlow("")
    val voiceCallLanguage: StateFlow<String> = _voiceCallLanguage.asStateFlow()

    /**
     * The channels offered while the channel choice is open; null while it is closed.
     */
    private val _channelOptions = MutableStateFlow<ChannelOptionsResponse?>(null)
    val channelOptions: StateFlow<ChannelOptionsResponse?> = _channelOptions.asStateFlow()

    private val _isLoadingBinding = MutableStateFlow(false)
    val isLoadingBinding: StateFlow<Boolean> = _isLoadingBinding.asStateFlow()

    private val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()

    private val _isVerifyingCode = MutableStateFlow(false)
    val isVerifyingCode: StateFlow<Boolean> = _isVerifyingCode.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _stations = MutableStateFlow<List<Station>>(emptyList())
    val stations: StateFlow<List<Station>> = _stations.asStateFlow()

    private val _vendingGroups = MutableStateFlow<List<VendingGroup>>(emptyList())
    val vendingGroups: StateFlow<List<VendingGroup>> = _vendingGroups.asStateFlow()

    private val _isLoadingModes = MutableStateFlow(false)
    val isLoadingModes: StateFlow<Boolean> = _isLoadingModes.asStateFlow()

    private val _stationName = MutableStateFlow("")
    val stationName: StateFlow<String> = _stationName.asStateFlow()

    private val _scanState = MutableStateFlow(ScanState.Ready)
    val scanState: StateFlow<ScanState> = _scanState.asStateFlow()

    private val _orderNumber = MutableStateFlow("")
    val orderNumber: StateFlow<String> = _orderNumber.asStateFlow()

    private val _scanMessage = MutableStateFlow("")
    val scanMessage: StateFlow<String> = _scanMessage.asStateFlow()

    /**
     * Mirrors the stored selected station; scanPackage does nothing while it is null.
     */
    private var stationId: Int? = null

    /**
     * Stored by sendVerificationCode and read later by resend, openChannelSelection and
     * verifyAndOpenGate; goBackToPhoneInput clears it.
     */
    private var currentPhone: String = ""
    /**
     * Set only when a sign-in succeeds; retryOpenGate does nothing while it is empty.
     */
    private var currentToken: String = ""

    /**
     * The running gate opening and its close countdown; a new opening replaces it.
     */
    private var gateOpenJob: Job? = null

    /**
     * Reads the stored store once and routes from it; the stored gate IP and device id are loaded
     * before routing, so a gate check started by the routing finds them already in place.
     */
    fun initialize() {
        viewModelScope.launch {
            val storedStore = localStorage.storeInfo.first()
            _storeInfo.value = storedStore
            currentGateIp = localStorage.getGateIpBlocking()
            currentGateDeviceId = localStorage.getGateDeviceIdBlocking()
            
            // A bound store goes to the screen of its stored device mode, otherwise binding is
            // required
            if (storedStore != null) {
                _screenState.value = screenForStoredMode()
            } else {
                _screenState.value = ScreenState.Binding
            }
        }
    }

    /**
     * Collects for the life of the ViewModel and acts only on transitions. A store that appears
     * while Binding shows is routed to its mode, and a store that disappears sends any screen
     * except Binding or Loading back to Binding. Skipping Loading lets initialize and bindStore
     * route on their own without this collector switching the screen first.
     */
    fun observeStoreInfo() {
        viewModelScope.launch {
            localStorage.storeInfo.collect { store ->
                _storeInfo.value = store
                if (store != null && _screenState.value == ScreenState.Binding) {
                    _screenState.value = screenForStoredMode()
                } else if (store == null && _screenState.value != ScreenState.Binding && _screenState.value != ScreenState.Loading) {
                    _screenState.value = ScreenState.Binding
                }
            }
        }
    }

    /**
     * The screen a bound kiosk starts on: its stored device mode, else the mode selection.
     */
    private suspend fun screenForStoredMode(): ScreenState {
        // Besides returning the screen, this updates stationId and stationName from storage and
        // reports the mode, or "" when none is stored. For the gate mode it also starts the
        // discovery scan, and where a selection is still missing it loads the modes. Example: mode
        // "scan" with no stored station returns StationSelection, while mode "vending" with no
        // group returns ModeSelection.
        val mode = localStorage.deviceMode.first()
        stationId = localStorage.selectedStationId.first()
        _stationName.value = localStorage.selectedStationName.first() ?: ""
        val groupId = localStorage.selectedVendingGroupId.first()
        onDeviceModeChanged(mode ?: "", stationId)
        return when (mode) {
            DEVICE_MODE_GATE -> {
                startGateCheck()
                ScreenState.GateCheck
            }
            DEVICE_MODE_STATION -> if (stationId != null) {
                ScreenState.PackageScan
            } else {
                loadModes()
                ScreenState.StationSelection
            }
            DEVICE_MODE_VENDING -> if (groupId != null) {
                ScreenState.VendingProducts
            } else {
                loadModes()
                ScreenState.ModeSelection
            }
            else -> {
                loadModes()
                ScreenState.ModeSelection
            }
        }
    }

    /**
     * Shows the mode selection with the store's vending groups and stations.
     */
    fun goToModeSelection() {
        _screenState.value = ScreenState.ModeSelection
        loadModes()
    }

    /**
     * Does nothing without a bound store. The two requests run one after the other; a thrown
     * exception keeps whatever lists were already set (if the stations call throws, the groups are
     * already updated) and shows the exception message. The loading flag is cleared on both paths.
     */
    private fun loadModes() {
        val store = _storeInfo.value ?: return
        _isLoadingModes.value = true
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val groups = apiService.getVendingGroups(store.id)
                val stations = apiService.getStations(store.id)
                // A list is kept only when both the HTTP status and the body's success flag are
                // good; otherwise that list becomes empty without an error message.
                _vendingGroups.value = groups.body()?.takeIf { groups.isSuccessful && it.success }?.groups ?: emptyList()
                _stations.value = stations.body()?.takeIf { stations.isSuccessful && it.success }?.stations ?: emptyList()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: e.toString()
            }
            _isLoadingModes.value = false
        }
    }

    /**
     * The stored station and group are cleared so that a later restart, through
     * screenForStoredMode, lands on the gate check rather than an older selection.
     */
    fun selectGateMode() {
        viewModelScope.launch {
            localStorage.saveDeviceMode(DEVICE_MODE_GATE)
            localStorage.clearSelectedStation()
            localStorage.clearSelectedVendingGroup()
            stationId = null
            onDeviceModeChanged(DEVICE_MODE_GATE, null)
            startGateCheck()
        }
    }

    /**
     * The name is resolved in the given language and stored as text, so later launches show that
     * same name.
     */
    fun selectStation(station: Station, language: LanguageManager.Language) {
        viewModelScope.launch {
            val name = station.names.displayName(language)
            localStorage.saveDeviceMode(DEVICE_MODE_STATION)
            localStorage.saveSelectedStation(station.id, name)
            localStorage.clearSelectedVendingGroup()
            stationId = station.id
            _stationName.value = name
            onDeviceModeChanged(DEVICE_MODE_STATION, station.id)
            // Clears the previous parcel so the scan screen opens in Ready.
            resetScan()
            _screenState.value = ScreenState.PackageScan
        }
    }

    fun selectVendingGroup(group: VendingGroup) {
        viewModelScope.launch {
            localStorage.saveDeviceMode(DEVICE_MODE_VENDING)
            // The group's names are stored as JSON built with localStorage's own gson, next to its
            // sync time.
            localStorage.saveSelectedVendingGroup(group.id, localStorage.gson.toJson(group.names))
            localStorage.saveOctopusSyncTime(group.octopusSyncTime)
            localStorage.clearSelectedStation()
            stationId = null
            onDeviceModeChanged(DEVICE_MODE_VENDING, null)
            _screenState.value = ScreenState.VendingProducts
        }
    }

    /**
     * A scanned parcel: created on the server and polled until it is settled; the message is the
     * server's text or the local reason.
     */
    fun scanPackage(code: String, context: Context) {
        // Returns with no state change if no store is bound or no station is selected. The
        // processing state and message are set before the coroutine starts, so the screen changes
        // at once.
        val store = _storeInfo.value ?: return
        val station = stationId ?: return
        _orderNumber.value = code
        _scanMessage.value = context.getString(R.string.scan_processing)
        _scanState.value = ScanState.Processing
        viewModelScope.launch {
            when (val result = packageScanService.scanWithPolling(store.id, station, code)) {
                is ScanResult.Success -> {
                    _scanMessage.value = result.message
                    _scanState.value = ScanState.Success
                }
                is ScanResult.RemoteError -> {
                    _scanMessage.value = result.message
                    _scanState.value = ScanState.Failed
                }
                is ScanResult.ValidationError -> {
                    _scanMessage.value = result.messages.displayName()
                    _scanState.value = ScanState.Failed
                }
                is ScanResult.LocalError -> {
                    // The when over ScanErrorKind covers every kind, so each local failure maps to
                    // its own string resource.
                    _scanMessage.value = context.getString(
                        when (result.kind) {
                            ScanErrorKind.CREATE_FAILED -> R.string.scan_create_failed
                            ScanErrorKind.TIMEOUT -> R.string.scan_timeout
                            ScanErrorKind.NETWORK_ERROR -> R.string.scan_network_error
                        }
                    )
                    _scanState.value = ScanState.Failed
                }
            }
        }
    }

    fun resetScan() {
        _scanState.value = ScanState.Ready
        _orderNumber.value = ""
        _scanMessage.value = ""
    }

    /**
     * Screen and state switch at once, before the network scan runs. The saved IP and device id
     * are passed to the scanner, and each progress status it reports becomes Scanning.
     */
    fun startGateCheck() {
        _gateCheckState.value = GateCheckState.Checking
        _screenState.value = ScreenState.GateCheck
        
        viewModelScope.launch {
            val savedIp = localStorage.getGateIpBlocking()
            val savedDeviceId = localStorage.getGateDeviceIdBlocking()
            
            val result = gateScanner.scanForGate(savedIp, savedDeviceId) { status ->
                _gateCheckState.value = GateCheckState.Scanning(status)
            }
            
            when (result) {
                is GateScanResult.Found -> {
                    // Saving the found gate means the next check passes these values to the
                    // scanner.
                    localStorage.saveGateInfo(result.gateInfo.ip, result.gateInfo.deviceId)
                    currentGateIp = result.gateInfo.ip
                    currentGateDeviceId = result.gateInfo.deviceId
                    _gateCheckState.value = GateCheckState.GateOnline
                    // Wait for 2 seconds before advancing
                    kotlinx.coroutines.delay(2000)
                    // Reached only after GateOnline has shown for 2000 ms; NotFound and Error stay
                    // on the gate check screen.
                    _screenState.value = ScreenState.PhoneInput
                }
                is GateScanResult.NotFound -> {
                    _gateCheckState.value = GateCheckState.NotFound
                }
                is GateScanResult.Error -> {
                    _gateCheckState.value = GateCheckState.Error(result.messageResId)
                }
            }
        }
    }

    /**
     * Each failure gives the same store_not_found message: an unsuccessful response or success
     * flag, a missing store in the body, or an exception.
     */
    fun bindStore(bindCode: String, context: Context) {
        _isLoadingBinding.value = true
        _errorMessage.value = null
        
        viewModelScope.launch {
            try {
                val response = apiService.getStore(bindCode)
                if (response.isSuccessful && response.body()?.success == true) {
                    val storeData = response.body()?.store
                    if (storeData != null) {
                        // A store returned without a bind code keeps the code that was entered.
                        val info = storeData.copy(bindCode = storeData.bindCode ?: bindCode)
                        // Left before saving, so that observeStoreInfo, which routes a store
                        // saved while Binding shows, leaves the routing to this call.
                        _screenState.value = ScreenState.Loading
                        localStorage.saveStoreInfo(info)
                        _storeInfo.value = info
                        // Cleared before routing because screenForStoredMode suspends on storage
                        // reads.
                        _isLoadingBinding.value = false
                        _screenState.value = screenForStoredMode()
                    } else {
                        _errorMessage.value = context.getString(R.string.store_not_found)
                        _isLoadingBinding.value = false
                    }
                } else {
                    _errorMessage.value = context.getString(R.string.store_not_found)
                    _isLoadingBinding.value = false
                }
            } catch (_: Exception) {
                _errorMessage.value = context.getString(R.string.store_not_found)
                _isLoadingBinding.value = false
            }
        }
    }

    /**
     * The phone is stored before the request, so resend and channel options reuse it even if this
     * send fails. Success opens Verification. A staff user skips verification and signs in with a
     * null code. An error keeps the current screen and shows the message.
     */
    fun sendVerificationCode(phone: String) {
        val store = _storeInfo.value ?: return
        currentPhone = phone
        _isSendingCode.value = true
        
        viewModelScope.launch {
            val result = gateOpeningService.sendVerificationCode(store.id, "852", phone)
            
            when (result) {
                is SendCodeResult.Success -> {
                    _canRetryAt.value = result.canRetryAt
                    _currentChannel.value = result.channel
                    _voiceCallLanguage.value = result.voiceCallLanguage
                    _errorMessage.value = null
                    _isSendingCode.value = false
                    _screenState.value = ScreenState.Verification
                }
                is SendCodeResult.StaffUser -> {
                    _errorMessage.value = null
                    _isSendingCode.value = false
                    // Proceed directly to signIn
                    signInAndOpenGate(phone, null)
                }
                is SendCodeResult.Error -> {
                    _errorMessage.value = result.message
                    _isSendingCode.value = false
                }
            }
        }
    }

    /**
     * The default channel is read at call time. Any open channel choice is closed at once, and the
     * screen never changes here; the sending flag is cleared whatever the result.
     */
    fun resendVerificationCode(channel: String = _currentChannel.value) {
        val store = _storeInfo.value ?: return
        _isSendingCode.value = true
        _channelOptions.value = null
        
        viewModelScope.launch {
            val result = gateOpeningService.sendVerificationCode(store.id, "852", currentPhone, channel)
            when (result) {
                is SendCodeResult.Success -> {
                    _canRetryAt.value = result.canRetryAt
                    _currentChannel.value = result.channel
                    _voiceCallLanguage.value = result.voiceCallLanguage
                    _errorMessage.value = null
                }
                is SendCodeResult.StaffUser -> {
                    _errorMessage.value = null
                }
                is SendCodeResult.Error -> {
                    _errorMessage.value = result.message
                }
            }
            _isSendingCode.value = false
        }
    }

    /**
     * Opens the channel choice with the channels the server offers for the current phone; a failed
     * request still offers the one fallback channel.
     */
    fun openChannelSelection() {
        // Does nothing without a store. A thrown request, a null body or an empty channel list all
        // produce a response holding only ChannelOption.fallback(), so the choice always opens
        // with at least one channel.
        val store = _storeInfo.value ?: return
        viewModelScope.launch {
            val options = try {
                apiService.getChannelOptions(store.id, "852", currentPhone).body()
            } catch (_: Exception) {
                null
            }
            _channelOptions.value = options?.takeIf { it.channels.isNotEmpty() }
                ?: ChannelOptionsResponse(channels = listOf(ChannelOption.fallback()))
        }
    }

    fun closeChannelSelection() {
        _channelOptions.value = null
    }

    /**
     * Uses the phone stored by sendVerificationCode, not one passed in.
     */
    fun verifyAndOpenGate(code: String) {
        signInAndOpenGate(currentPhone, code)
    }

    /**
     * A null code is the staff path from sendVerificationCode. Success stores the token for
     * retryOpenGate and goes straight to opening; an error keeps the current screen with the
     * message.
     */
    private fun signInAndOpenGate(phone: String, code: String?) {
        val store = _storeInfo.value ?: return
        _isVerifyingCode.value = true
        
        viewModelScope.launch {
            val result = gateOpeningService.signIn(store.id, "852", phone, code)
            when (result) {
                is SignInResult.Success -> {
                    currentToken = result.token
                    _isVerifyingCode.value = false
                    openGateWithToken()
                }
                is SignInResult.Error -> {
                    _errorMessage.value = result.message
                    _isVerifyingCode.value = false
                }
            }
        }
    }

    /**
     * The GateOpen screen shows Loading with a countdown of 0 before the request runs. Cancelling
     * the previous job first keeps only one opening and countdown writing to closingCountdown.
     * Example: closeAfterSeconds 5 runs closeGateAfterCountdown(5) and feeds each remaining value
     * into closingCountdown, while null skips the countdown.
     */
    private fun openGateWithToken() {
        _gateOpenState.value = GateOpenState.Loading
        _closingCountdown.value = 0
        _screenState.value = ScreenState.GateOpen
        
        gateOpenJob?.cancel()
        gateOpenJob = viewModelScope.launch {
            // Checked inside the job, so without a store the screen stays on GateOpen with
            // Loading.
            val store = _storeInfo.value ?: return@launch
            val result = gateOpeningService.openGate(store.id, currentToken)
            
            when (result) {
                is GateOpenResult.Success -> {
                    _closeAfterSeconds.value = result.closeAfterSeconds
                    _gateOpenState.value = GateOpenState.Success
                    
                    result.closeAfterSeconds?.let { seconds ->
                        gateOpeningService.closeGateAfterCountdown(seconds) { remaining ->
                            _closingCountdown.value = remaining
                        }
                    }
                }
                is GateOpenResult.Error -> {
                    _gateOpenState.value = GateOpenState.Failed
                }
            }
        }
    }

    /**
     * Repeats the whole opening, countdown included, with the token from the last successful
     * sign-in.
     */
    fun retryOpenGate() {
        if (currentToken.isNotEmpty()) {
            openGateWithToken()
        }
    }

    /**
     * Fire-and-forget: a thrown failure is dropped and no state flow changes either way.
     */
    fun closeDoor() {
        viewModelScope.launch {
            try {
                gateOpeningService.closeGate()
            } catch (_: Exception) {
                // Ignore failing to close explicitly
            }
        }
    }

    /**
     * Clears the phone, the error, the countdown and the channel choice so the next visitor starts
     * fresh.
     */
    fun goBackToPhoneInput() {
        _screenState.value = ScreenState.PhoneInput
        currentPhone = ""
        _errorMessage.value = null
        _closingCountdown.value = 0
        _channelOptions.value = null
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Returns "" when no store is bound or it has no service phone.
     */
    fun getServicePhone(): String = _storeInfo.value?.servicePhone ?: ""

    fun getCurrentPhone(): String = currentPhone

    companion object {
        // The stored device modes: the gate visitor's phone sign-in (device_mode_phone), a
        // station's parcel scan (device_mode_scan), and a vending group.
        const val DEVICE_MODE_GATE = "phone"
        const val DEVICE_MODE_STATION = "scan"
        const val DEVICE_MODE_VENDING = "vending"
    }

    /**
     * Builds MainViewModel for any requested class it can be assigned to, and throws for every
     * other class; that check is what makes the unchecked cast hold.
     */
    class Factory(
        private val localStorage: LocalStorage,
        private val gateScanner: GateScanner,
        private val apiService: ApiService
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
                return MainViewModel(
                    localStorage = localStorage,
                    gateScanner = gateScanner,
                    apiService = apiService
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
