/*
 * The screen draws a GateCheckState: the shared TopBar on top, and below it a centred column whose
 * content depends only on state. It holds no logic of its own. Retry, the maintenance actions and
 * leaving the screen all go to the caller's callbacks. The store name for the bar is picked from
 * storeInfo by currentLanguage.
 */
package com.dalsalia.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.R
import com.dalsalia.data.StoreInfo
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.TopBar
import com.dalsalia.utils.GateScanStatus
import com.dalsalia.utils.LanguageManager

// 闸机检测界面：先查已保存的地址，找不到再扫描本网段
@Composable
fun GateCheckScreen(
    state: GateCheckState,
    onRetry: () -> Unit,
    storeHID: String?,
    authToken: String?,
    apiService: ApiService?,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    currentLanguage: LanguageManager.Language,
    storeInfo: StoreInfo?,
    onGoToModeSelection: () -> Unit,
    onClearStore: () -> Unit
) {
    // The outer column fills the screen with 8 dp padding; the bar comes first and the body takes
    // the rest.
    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        // The same bar as the other screens, so the maintenance menu can leave a gate that never answers.
        TopBar(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            authToken = authToken,
            apiService = apiService,
            maintenanceMode = maintenanceMode,
            onEnterMaintenanceMode = onEnterMaintenanceMode,
            storeName = storeInfo?.names?.let {
                // TRADITIONAL picks tc, SIMPLIFIED picks sc, and any other language falls back to
                // en. A null storeInfo or names gives a null storeName.
                when (currentLanguage) {
                    LanguageManager.Language.TRADITIONAL -> it.tc
                    LanguageManager.Language.SIMPLIFIED -> it.sc
                    else -> it.en
                }
            },
            onGoToModeSelection = onGoToModeSelection,
            onClearStore = onClearStore,
            onExitMaintenanceMode = onExitMaintenanceMode
        )
        // weight(1f) gives the body all the height left under the bar. spacedBy with
        // CenterVertically centres the group in that space with 24 dp gaps.
        Column(
            modifier = Modifier.weight(1f).fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically)
        ) {
            // Checking, GateOnline and NotFound are matched as plain values; Scanning and Error
            // carry data.
            when (state) {
                GateCheckState.Checking -> {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.checking_gate), fontSize = 22.sp)
                }
                is GateCheckState.Scanning -> {
                    Text(stringResource(R.string.scanning_network), fontSize = 22.sp)
                    // Checking comes before the first scanned host, so it shows an indeterminate bar.
                    val status = state.status
                    // The bar is determinate only for a Scanning status with total > 0, which also
                    // keeps the division off zero. Example: 50 of 200 gives 0.25 and "50 / 200".
                    if (status is GateScanStatus.Scanning && status.total > 0) {
                        LinearProgressIndicator(
                            progress = { status.scanned.toFloat() / status.total },
                            modifier = Modifier.width(320.dp)
                        )
                        Text("${status.scanned} / ${status.total}")
                    } else {
                        // Any other status, or a total of 0, gets the indeterminate bar.
                        LinearProgressIndicator(modifier = Modifier.width(320.dp))
                    }
                }
                // The online state shows only text in the primary colour and offers no action.
                GateCheckState.GateOnline ->
                    Text(stringResource(R.string.gate_online), fontSize = 22.sp, color = MaterialTheme.colorScheme.primary)
                // NotFound and Error both end in the same retry button, which calls onRetry.
                GateCheckState.NotFound -> {
                    Text(stringResource(R.string.gate_not_found), fontSize = 22.sp, color = MaterialTheme.colorScheme.error)
                    Button(onClick = onRetry) { Text(stringResource(R.string.retry)) }
                }
                is GateCheckState.Error -> {
                    // Error carries a string resource id, so its text is resolved in the current
                    // language.
                    Text(stringResource(state.messageResId), fontSize = 22.sp, color = MaterialTheme.colorScheme.error)
                    Button(onClick = onRetry) { Text(stringResource(R.string.retry)) }
                }
            }
        }
    }
}
