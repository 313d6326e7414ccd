/*
 * Draws the phone verification screen: a top bar, the code entry form and a bottom bar stacked in
 * a full-size column, with a channel choice dialog laid over them whenever channel options are
 * passed in. The only value worked out here is the store name, chosen by language and handed to
 * the top bar. Every other value and callback goes straight through to the child components. The
 * caller must react to those callbacks for anything on screen to change.
 */
package com.dalsalia.ui.verification

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalsalia.data.StoreInfo
import com.dalsalia.network.ApiService
import com.dalsalia.network.ChannelOptionsResponse
import com.dalsalia.ui.components.AppDialog
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.TopBar
import com.dalsalia.ui.components.VerificationForm
import com.dalsalia.ui.vending.membership.ChannelSelectionContent
import com.dalsalia.utils.LanguageManager

/**
 * This composable holds no state of its own but the channel picked in an open channel choice.
 * Every other value and callback comes from the caller, so it redraws only when the caller's state
 * changes.
 */
@Composable
fun VerificationScreen(
    storeHID: String?,
    authToken: String? = null,
    apiService: ApiService? = null,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    phoneNumber: String,
    onVerify: (String) -> Unit,
    onBack: () -> Unit,
    servicePhone: String,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    storeInfo: StoreInfo?,
    errorMessage: String?,
    isSending: Boolean = false,
    isVerifying: Boolean = false,
    timeoutCountdown: Int = 0,
    onGoToModeSelection: () -> Unit,
    onClearStore: () -> Unit = {},
    currentChannel: String = "whatsapp",
    onOpenChannelSelection: () -> Unit = {},
    voiceCallLanguage: String = "",
    onRetry: (() -> Unit)? = null,
    channelOptions: ChannelOptionsResponse? = null,
    onChannelConfirmed: (String) -> Unit = {},
    onDismissChannelSelection: () -> Unit = {}
) {
    // The store name follows the current language: SIMPLIFIED takes names.sc, TRADITIONAL takes
    // names.tc, and any other language falls back to names.en.
    val storeName = when (storeInfo) {
        // With no store info the top bar gets a null store name rather than an empty string.
        null -> null
        else -> when (currentLanguage) {
            LanguageManager.Language.SIMPLIFIED -> storeInfo.names.sc
            LanguageManager.Language.TRADITIONAL -> storeInfo.names.tc
            else -> storeInfo.names.en
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only storeName is computed here; the store id, token, service and maintenance callbacks
        // reach the top bar unchanged.
        TopBar(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            authToken = authToken,
            apiService = apiService,
            maintenanceMode = maintenanceMode,
            onEnterMaintenanceMode = onEnterMaintenanceMode,
            storeName = storeName,
            onGoToModeSelection = onGoToModeSelection,
            onClearStore = onClearStore,
            onExitMaintenanceMode = onExitMaintenanceMode
        )

        // weight(1f) gives the form all the height left after the two bars, so the bars sit at the
        // top and bottom edges; this modifier only works inside a Column scope.
        VerificationForm(
            phoneNumber = phoneNumber,
            onVerify = onVerify,
            onBack = onBack,
            errorMessage = errorMessage,
            isSending = isSending,
            isVerifying = isVerifying,
            timeoutCountdown = timeoutCountdown,
            currentChannel = currentChannel,
            onOpenChannelSelection = onOpenChannelSelection,
            voiceCallLanguage = voiceCallLanguage,
            onRetry = onRetry,
            modifier = Modifier.weight(1f)
        )

        // When the language changes, the caller updates currentLanguage, and the next
        // recomposition picks the matching store name above.
        BottomBar(
            storeInfo = storeInfo,
            currentLanguage = currentLanguage,
            onLanguageChange = onLanguageChange
        )
    }

    // The channel choice, open while the caller holds the offered channels; confirming sends the
    // code again by the picked channel.
    if (channelOptions != null) {
        // Keyed on channelOptions, the pick survives recompositions while the same options object
        // is held, but resets to currentChannel when a new one arrives; for example, a tap on
        // another channel is lost if new options replace the old ones.
        var selectedChannel by remember(channelOptions) { mutableStateOf(currentChannel) }
        // Both an outside dismiss and the content's back action call onDismissChannelSelection;
        // the dialog stays open until the caller sets channelOptions to null.
        AppDialog(onDismissRequest = onDismissChannelSelection) {
            // Confirm passes the locally picked channel, not currentChannel, and isSending lets
            // the content reflect a send in progress.
            ChannelSelectionContent(
                phone = phoneNumber,
                channels = channelOptions.channels,
                selectedChannel = selectedChannel,
                lastChannel = channelOptions.lastChannel,
                onChannelSelected = { selectedChannel = it },
                onConfirm = { onChannelConfirmed(selectedChannel) },
                onBack = onDismissChannelSelection,
                currentLanguage = currentLanguage,
                isSending = isSending
            )
        }
    }
}
