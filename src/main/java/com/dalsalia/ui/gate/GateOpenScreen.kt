/*
 * Shows the result of a gate-open request and, while it has failed, counts down to an automatic
 * retry. The caller owns the gate state, the closing and timeout countdowns and every action, and
 * passes them in as parameters and callbacks. The only state kept here is the retry countdown,
 * which a single long-lived effect drives from the observed gate state. The layout stacks a top
 * bar, a centred body that depends on the gate state, a back button and a bottom bar.
 */
package com.dalsalia.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsalia.R
import com.dalsalia.data.StoreInfo
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.AdRefreshSignal
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.LocalDialogHost
import com.dalsalia.ui.components.TopBar
import com.dalsalia.ui.components.pauseWhileDialogsShowing
import com.dalsalia.utils.LanguageManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter

/**
 * Recomposes whenever the caller passes new values, but the retry effect below starts only once
 * per composition. authToken, apiService and storeHID are only forwarded to TopBar, and
 * closingCountdown and timeoutCountdown are only displayed, never decremented here.
 */
@Composable
fun GateOpenScreen(
    storeHID: String?,
    authToken: String? = null,
    apiService: ApiService? = null,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    gateState: GateOpenState,
    closingCountdown: Int = 0,
    closeAfterSeconds: Int? = null,
    onRetry: () -> Unit,
    onCloseDoor: () -> Unit = {},
    onBack: () -> Unit,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    storeInfo: StoreInfo?,
    timeoutCountdown: Int = 0,
    onGoToModeSelection: () -> Unit,
    onClearStore: () -> Unit = {}
) {

    // Picks the store name for the current language: TRADITIONAL uses tc, SIMPLIFIED uses sc, and
    // any other language falls back to en. The result is null when storeInfo is null and is passed
    // on to TopBar as is.
    val storeNameDisplay = storeInfo?.let {
        when (currentLanguage) {
            LanguageManager.Language.TRADITIONAL -> it.names.tc
            LanguageManager.Language.SIMPLIFIED -> it.names.sc
            else -> it.names.en
        }
    }
    // Retry countdown for failed state
    var retryCountdown by remember { mutableIntStateOf(0) }
    // Captured once here so the suspending retry loop can reach the dialog host without reading
    // composition locals inside the coroutine.
    val dialogHost = LocalDialogHost.current
    // Lets the snapshot flow observe later gate state changes
    val currentGateState by rememberUpdatedState(gateState)

    // Keyed on Unit, so the effect is not restarted when gateState changes. It reads the state
    // through currentGateState instead. snapshotFlow emits only when the value changes, so a
    // countdown starts each time the state becomes Failed, not on every recomposition.
    LaunchedEffect(Unit) {
        snapshotFlow { currentGateState }
            .filter { it == GateOpenState.Failed }
            .collect {
                // With no dialogs open, the button label shows 10, 9, ... 1 at roughly one-second
                // steps, and the automatic retry fires about ten seconds after the failure.
                retryCountdown = 10
                // The loop stops early once the gate state leaves Failed, and onRetry is then
                // skipped.
                while (retryCountdown > 0 && currentGateState == GateOpenState.Failed) {
                    delay(1000)
                    // Runs after each one-second delay, so a tick is not counted until this call
                    // returns. Time spent while it holds the loop makes the countdown longer.
                    dialogHost.pauseWhileDialogsShowing()
                    retryCountdown--
                }
                // The state is checked again because the loop also ends when the state leaves
                // Failed. In that case no retry happens and retryCountdown keeps its partial value
                // until the next failure resets it to 10.
                if (currentGateState == GateOpenState.Failed) {
                    // Fire ad refresh before auto-retry
                    AdRefreshSignal.fire()
                    // If onRetry leaves the state at Failed, snapshotFlow sees no change and no
                    // new countdown starts. Another automatic retry needs the state to change and
                    // then return to Failed.
                    onRetry()
                }
            }
    }

    // SpaceBetween pins TopBar to the top and BottomBar to the bottom. The weighted middle column
    // takes all the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top bar
        TopBar(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            authToken = authToken,
            apiService = apiService,
            maintenanceMode = maintenanceMode,
            onEnterMaintenanceMode = onEnterMaintenanceMode,
            storeName = storeNameDisplay,
            onGoToModeSelection = onGoToModeSelection,
            onClearStore = onClearStore,
            onExitMaintenanceMode = onExitMaintenanceMode
        )

        // Main content
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only Loading, Success and Failed draw anything. Any other state leaves the body
            // empty above the back button.
            when (gateState) {
                // Shows only a spinner and a message. The back button below is disabled in this
                // state.
                GateOpenState.Loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(80.dp),
                        strokeWidth = 6.dp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.opening_gate),
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // The two optional parts are independent. Countdown text appears when
                // closingCountdown > 0, and the close button appears only when closeAfterSeconds
                // is null. For example, closeAfterSeconds = 5 with closingCountdown = 0 shows
                // neither.
                GateOpenState.Success -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_ok),
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.gate_opened),
                        color = Color(0xFF4CAF50),
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )
                    // Show auto-close countdown if active
                    if (closingCountdown > 0) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = stringResource(R.string.gate_closing_in, closingCountdown),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Show Close Door button only if not auto-closing
                    if (closeAfterSeconds == null) {
                        Spacer(modifier = Modifier.height(32.dp))
                        Button(
                            onClick = onCloseDoor,
                            modifier = Modifier
                                .fillMaxWidth(0.6f)
                                .height(56.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.close_gate),
                                fontSize = 18.sp
                            )
                        }
                    }
                }

                // Tapping the retry button calls onRetry directly, without firing AdRefreshSignal.
                // It also does not stop the automatic countdown, which keeps running while the
                // state stays Failed.
                GateOpenState.Failed -> {
                    Icon(
                        painter = painterResource(R.drawable.ic_error),
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.gate_failed),
                        color = Color(0xFFF44336),
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                    Button(
                        onClick = onRetry,
                        modifier = Modifier
                            .fillMaxWidth(0.6f)
                            .height(56.dp)
                    ) {
                        // Shows the formatted retry_countdown string while the countdown is above
                        // zero, for example with 7. It switches to the plain retry string at 0,
                        // including before the effect first sets the value.
                        Text(
                            text = if (retryCountdown > 0) stringResource(R.string.retry_countdown, retryCountdown)
                            else stringResource(R.string.retry),
                            fontSize = 18.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.gate_contact_service),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                }

                else -> {}
            }

            // Spacing between the state-dependent body and the back button, which is shown in
            // every state.
            Spacer(modifier = Modifier.height(48.dp))

            // Enabled in every state except Loading. When timeoutCountdown > 0 the label is the
            // back string followed by the count in parentheses, for example "(15)". Otherwise it
            // shows only the back string.
            Button(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .height(56.dp),
                enabled = gateState != GateOpenState.Loading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                )
            ) {
                Text(
                    text = if (timeoutCountdown > 0) "${stringResource(R.string.back)} ($timeoutCountdown)" else stringResource(R.string.back),
                    fontSize = 18.sp
                )
            }
        }

        // Bottom bar
        BottomBar(
            storeInfo = storeInfo,
            currentLanguage = currentLanguage,
            onLanguageChange = onLanguageChange
        )
    }
}
