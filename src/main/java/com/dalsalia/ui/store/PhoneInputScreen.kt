package com.dalsalia.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalsalia.data.StoreInfo
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.PhoneInputForm
import com.dalsalia.ui.components.TopBar
import com.dalsalia.utils.LanguageManager

/**
 * Manages the screen for customers to input their mobile number.
 *
 * @param storeHID The store's unique identifier.
 * @param maintenanceMode Indicates if the app is in maintenance mode.
 * @param onEnterMaintenanceMode Callback to switch to maintenance mode.
 * @param onPhoneEntered Callback to be invoked when a phone number is submitted.
 * @param currentLanguage The current language selected by the user (LanguageManager.Language type).
 * @param onLanguageChange Callback to handle language change (using LanguageManager.Language type).
 * @param storeInfo The information about the store to display.
 * @param clearTrigger A trigger to signal when the phone input should be cleared.
 * @param onGoToModeSelection Callback to navigate back to the mode selection screen.
 * @param onClearStore Callback to clear the store selection.
 * @param isSending A boolean to indicate if a request is currently being sent.
 * @param isFetchingChannels A boolean to indicate if available channels are being fetched.
 */
@Composable
fun PhoneInputScreen(
    storeHID: String?,
    authToken: String? = null,
    apiService: ApiService? = null,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    onPhoneEntered: (String) -> Unit,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    storeInfo: StoreInfo?,
    clearTrigger: Int = 0,
    onGoToModeSelection: () -> Unit,
    onClearStore: () -> Unit = {},
    isSending: Boolean = false,
    isFetchingChannels: Boolean = false
) {
    // Plain remember keeps the typed number across recompositions, but it is lost if the activity
    // is recreated.
    var phoneNumber by remember { mutableStateOf("") }

    // Get the store's localized name based on the current language.
    val storeDisplayName = storeInfo?.let {
        // Any language other than simplified or traditional falls back to the English name. A null
        // storeInfo leaves the display name null.
        when (currentLanguage) {
            LanguageManager.Language.SIMPLIFIED -> it.names.sc
            LanguageManager.Language.TRADITIONAL -> it.names.tc
            else -> it.names.en
        }
    }

    // Effect to clear the phone number when the clearTrigger changes.
    LaunchedEffect(clearTrigger) {
        // The default of 0 makes the first launch a no-op. Each new value from the caller
        // relaunches the effect and empties the field, so passing the same number again never
        // clears it.
        if (clearTrigger > 0) {
            phoneNumber = ""
        }
    }

    // SpaceBetween holds TopBar at the top and BottomBar at the bottom. The weight(1f) handed to
    // the form is the Column's weight, so it claims the height left between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // authToken and apiService may be null here, since both default to null.
        TopBar(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            authToken = authToken,
            apiService = apiService,
            maintenanceMode = maintenanceMode,
            onEnterMaintenanceMode = onEnterMaintenanceMode,
            onExitMaintenanceMode = onExitMaintenanceMode,
            storeName = storeDisplayName,
            onGoToModeSelection = onGoToModeSelection,
            onClearStore = onClearStore
        )

        // The form is enabled only while no request is being sent.
        PhoneInputForm(
            phoneNumber,
            { phoneNumber = it },
            onPhoneEntered,
            !isSending,
            isFetchingChannels,
            Modifier.weight(1f)
        )

        BottomBar(
            storeInfo = storeInfo,
            currentLanguage = currentLanguage,
            onLanguageChange = onLanguageChange
        )
    }
}
