package com.dalsalia.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's colours: MaterialTheme for the screens, plus the secondary text colour that
 * components read directly.
 */
object GatePassTheme {
    val primary = Color(0xFFE65100)
    val textSecondary = Color(0xFF757575)
}

@Composable
fun GatePassTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = GatePassTheme.primary),
        content = content
    )
}
