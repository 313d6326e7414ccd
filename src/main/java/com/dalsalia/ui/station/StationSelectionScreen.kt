/*
 * Shows the station picker for one store and keeps no state of its own: stations, loading and
 * error flags and store details come in as parameters, and every action leaves through a callback.
 * The store name is chosen for the current language and passed to TopBar with the maintenance and
 * navigation callbacks. An advertisement carousel follows when possible. The middle area shows
 * exactly one of four states, and BottomBar gets the store info and language callback, so the
 * caller must update isLoading, errorMessage and stations to move the screen between states.
 */
package com.dalsalia.ui.station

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
import com.dalsalia.R
import com.dalsalia.data.Station
import com.dalsalia.data.StoreInfo
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.AdvertisementCarousel
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.TopBar
import com.dalsalia.utils.LanguageManager

/**
 * StationSelectionScreen - Station selection UI
 *
 * The selected store is shown in the TopBar.
 */
@Composable
fun StationSelectionScreen(
    storeHID: String?,
    authToken: String? = null,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    stations: List<Station>,
    isLoading: Boolean,
    errorMessage: String?,
    onStationSelected: (Station) -> Unit,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    storeInfo: StoreInfo?,
    onGoToModeSelection: () -> Unit,
    onClearStore: () -> Unit = {},
    apiService: ApiService? = null
) {
    // Picks the store name for the current language: SIMPLIFIED uses sc, TRADITIONAL uses tc, and
    // any other language falls back to en. With no storeInfo the result is null, and TopBar
    // receives a null storeName.
    val storeDisplayName = if (storeInfo != null) {
        when (currentLanguage) {
            LanguageManager.Language.SIMPLIFIED -> storeInfo.names.sc
            LanguageManager.Language.TRADITIONAL -> storeInfo.names.tc
            else -> storeInfo.names.en
        }
    } else null

    // SpaceBetween together with weight(1f) on the middle column lets the middle area take all
    // leftover height, so TopBar stays at the top and BottomBar at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top bar with store name
        TopBar(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            authToken = authToken,
            apiService = apiService,
            maintenanceMode = maintenanceMode,
            onEnterMaintenanceMode = onEnterMaintenanceMode,
            storeName = storeDisplayName,  // Show store name
            onGoToModeSelection = onGoToModeSelection,  // Change Mode
            onClearStore = onClearStore,  // Clear Store button
            onExitMaintenanceMode = onExitMaintenanceMode  // End maintenance mode
        )

        // Advertisement carousel
        if (storeHID != null && apiService != null) {
            // Composed only when both storeHID and apiService are non-null; without either,
            // nothing takes its place. The "station" type is passed as given.
            AdvertisementCarousel(
                storeHID = storeHID,
                type = "station",
                apiService = apiService
            )
        }

        // Main content
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The branch order sets priority: loading wins over an error, and an error wins over
            // the list. A non-null errorMessage therefore hides stations even when the list is
            // filled, until the caller clears it.
            when {
                // Shown whenever isLoading is true, even if stations already holds data from an
                // earlier load.
                isLoading -> {
                    CircularProgressIndicator()
                }
                // The message text is shown exactly as received.
                errorMessage != null -> {
                    Text(
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Reached only when not loading and no error is set.
                stations.isEmpty() -> {
                    Text(text = stringResource(R.string.no_stations))
                }
                else -> {
                    // The heading and list appear only in this branch, so an empty list shows just
                    // the no_stations text.
                    Text(
                        text = stringResource(R.string.select_station),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // A lazy list composes only the rows that are visible, so long station lists
                    // stay cheap to draw.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each card passes its own Station object to onStationSelected. Navigation
                        // and any further handling are left to the caller.
                        items(stations) { station ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = { onStationSelected(station) }
                            ) {
                                // No language is passed to displayName here, unlike the store
                                // name, which is chosen above from currentLanguage.
                                Text(
                                    text = station.names.displayName(),
                                    modifier = Modifier.padding(16.dp),
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                        }
                    }
                }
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
