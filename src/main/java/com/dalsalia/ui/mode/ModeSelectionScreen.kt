/*
 * Renders a screen for choosing a mode, with a top bar above, a bottom bar below, and a scrolling
 * list of tappable cards in between. The list holds one gate card, then every vending group, then
 * every station. The screen keeps no state of its own: loading, error text, lists and language all
 * arrive as parameters, and each tap goes back through a callback, so the caller owns navigation
 * and data loading. Store info is only read here, to pick a name for the top bar and to pass to
 * the bottom bar.
 */
package com.dalsalia.ui.mode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalsalia.data.Station
import com.dalsalia.data.StoreInfo
import com.dalsalia.data.VendingGroup
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.TopBar
import com.dalsalia.utils.LanguageManager

/**
 * storeHID, authToken, apiService and both maintenance callbacks are not used here and only go on
 * to TopBar.
 */
@Composable
fun ModeSelectionScreen(
    storeHID: String?,
    authToken: String? = null,
    apiService: ApiService? = null,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    stations: List<Station>,
    vendingGroups: List<VendingGroup>,
    isLoading: Boolean,
    errorMessage: String?,
    onGateSelected: () -> Unit,
    onGroupSelected: (VendingGroup) -> Unit,
    onStationSelected: (Station) -> Unit,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    info: StoreInfo?,
    onClearStore: () -> Unit = {}
) {
    // Store name in the currently selected language
    val storeName = info?.let {
         // A null info makes storeName null as well, and the else branch means any language other
         // than the two listed falls back to it.names.en.
         when (currentLanguage) {
            LanguageManager.Language.SIMPLIFIED -> it.names.sc
            LanguageManager.Language.TRADITIONAL -> it.names.tc
            else -> it.names.en
        }
    }

    // SpaceBetween works with the weighted middle column to keep TopBar at the top and BottomBar
    // at the bottom however long the list is.
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        TopBar(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            authToken = authToken,
            apiService = apiService,
            maintenanceMode = maintenanceMode,
            onEnterMaintenanceMode = onEnterMaintenanceMode,
            storeName = storeName,
            onClearStore = onClearStore,
            onExitMaintenanceMode = onExitMaintenanceMode
        )

        // weight(1f) gives this column all the height the two bars leave, so a long list scrolls
        // inside it instead of pushing BottomBar off screen.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Loading takes priority over an error, so with isLoading true and errorMessage set
            // only the spinner shows. The title and list appear only when isLoading is false and
            // errorMessage is null.
            if (isLoading) {
                CircularProgressIndicator()
            } else if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                Text(
                    text = stringResource(id = com.dalsalia.R.string.mode_selection_title),
                    modifier = Modifier.padding(bottom = 16.dp),
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = stringResource(id = com.dalsalia.R.string.select_mode_prompt),
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The gate card is always first and always present, so the list still has one
                    // entry when both vendingGroups and stations are empty.
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onGateSelected
                        ) {
                            Text(
                                text = stringResource(id = com.dalsalia.R.string.mode_gate),
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                    }

                    // Each card captures its own group, so onGroupSelected gets that exact item.
                    // The label is the localized prefix, then ": ", then the name for
                    // currentLanguage.
                    items(vendingGroups) { group ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { onGroupSelected(group) }
                        ) {
                            Text(
                                text = stringResource(id = com.dalsalia.R.string.mode_vending) + ": " +
                                    group.names.displayName(currentLanguage),
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                    }

                    // Stations follow all vending groups, and each list keeps the order it was
                    // passed in.
                    items(stations) { station ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { onStationSelected(station) }
                        ) {
                            Text(
                                text = stringResource(id = com.dalsalia.R.string.mode_station) + ": " +
                                    station.names.displayName(currentLanguage),
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                    }
                }
            }
        }

        // The bottom bar gets the raw info, which may be null, rather than the resolved storeName.
        BottomBar(
            storeInfo = info,
            currentLanguage = currentLanguage,
            onLanguageChange = onLanguageChange
        )
    }
}
