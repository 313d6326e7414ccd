/*
 * Draws the header row: a brand mark chosen by language, an optional gear button and, at the far
 * end, DateTimeDisplay. Two pieces of remembered state connect the parts. The showMenu flag is set
 * by the gear's click and cleared by MainMenu's onDismiss. The menuAnchor rectangle is rewritten
 * from the brand box's root position on each layout pass, and MainMenu reads both values.
 */
package com.dalsalia.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.R
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.topbar.DateTimeDisplay
import com.dalsalia.utils.LanguageManager

/**
 * Header row with the brand mark and, only in maintenance or debug mode, a settings button that
 * opens MainMenu. All store, auth and callback values go to MainMenu or DateTimeDisplay unchanged.
 */
@Composable
fun TopBar(
    currentLanguage: LanguageManager.Language,
    modifier: Modifier = Modifier,
    storeHID: String? = null,
    authToken: String? = null,
    apiService: ApiService? = null,
    maintenanceMode: Boolean = false,
    onEnterMaintenanceMode: () -> Unit = {},
    storeName: String? = null,
    onGoToModeSelection: (() -> Unit)? = null,
    onClearStore: (() -> Unit)? = null,
    onExitMaintenanceMode: (() -> Unit)? = null,
    isDebugMode: Boolean = false
) {
    // Kept across recompositions by remember. It starts false, so the menu is closed on first
    // composition.
    var showMenu by remember { mutableStateOf(false) }
    // MainMenu receives IntRect.Zero as its anchor until the first layout pass reports real bounds
    // through onGloballyPositioned below.
    var menuAnchor by remember { mutableStateOf<IntRect>(IntRect.Zero) }
    
    // With two children, SpaceBetween puts the brand group at the start edge and DateTimeDisplay
    // at the end edge. The outer padding of 8.dp insets both of them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This box wraps both the brand mark and the gear, so the measured bounds cover the whole
        // group. They are measured in root coordinates rather than relative to the parent row.
        Box(
            modifier = Modifier
                .onGloballyPositioned { layoutCoordinates ->
                    val bounds = layoutCoordinates.boundsInRoot()
                    // boundsInRoot returns float pixels and toInt truncates toward zero. For
                    // example, a left edge of 12.7 becomes 12 and a bottom edge of 55.9 becomes
                    // 55.
                    menuAnchor = IntRect(
                        left = bounds.left.toInt(),
                        top = bounds.top.toInt(),
                        right = bounds.right.toInt(),
                        bottom = bounds.bottom.toInt()
                    )
                }
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // English is the only language that gets a text wordmark. Every other language
                // falls through to the drawable logo.
                if (currentLanguage == LanguageManager.Language.ENGLISH) {
                    Text(
                        text = "OpenMonkey",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // Tinting with the primary colour keeps the logo the same colour as the
                    // English wordmark.
                    Image(
                        painter = painterResource(id = R.drawable.ic_wukong_logo),
                        contentDescription = when (currentLanguage) {
                            // Only TRADITIONAL gets the traditional-script description. Every
                            // other non-English language gets the simplified-script string.
                            LanguageManager.Language.TRADITIONAL -> "悟空開門"
                            else -> "悟空开门"
                        },
                        modifier = Modifier.height(36.dp),
                        colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary)
                    )
                }

                // The gear is the only control here that sets showMenu, so outside maintenance
                // mode (or debug mode) the menu cannot be opened from this bar.
                if (maintenanceMode || isDebugMode) {
                    // Separates the gear from the brand mark only when the gear is shown, so in
                    // normal mode no gap is left.
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.primary)
                            .clickable {
                                // The click only opens the menu. Closing is left entirely to
                                // MainMenu calling onDismiss.
                                showMenu = true
                            }
                            .padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // White on the primary-coloured rounded box. The contentDescription gives
                        // screen readers a label for the gear.
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = "Main menu",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                }
            }
            
            // MainMenu is composed on every pass, whatever the mode. Whether it is visible depends
            // only on expanded, so hiding the gear does not remove it from composition.
            MainMenu(
                expanded = showMenu,
                onDismiss = { showMenu = false },
                anchorBounds = menuAnchor,
                storeName = storeName,
                storeHID = storeHID,
                authToken = authToken,
                apiService = apiService,
                onGoToModeSelection = onGoToModeSelection,
                onClearStore = onClearStore,
                onExitMaintenanceMode = onExitMaintenanceMode
            )
        }
        
        // onEnterMaintenanceMode reaches DateTimeDisplay and nowhere else. TopBar never invokes it
        // itself, so entering maintenance mode can only start from that component.
        DateTimeDisplay(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            onEnterMaintenanceMode = onEnterMaintenanceMode
        )
    }
}
