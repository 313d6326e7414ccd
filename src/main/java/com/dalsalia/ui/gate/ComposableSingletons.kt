/*
 * Holds one shared composable lambda, scoped to RowScope, that shows the close-gate string
 * resource as 18sp text.
 */
package com.dalsalia.ui.gate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.dalsalia.R

internal object ComposableSingletons {
    /**
     * Stored in an object, so this lambda instance is created once and reused.
     */
    val lambda1: @androidx.compose.runtime.Composable (androidx.compose.foundation.layout.RowScope.() -> Unit) = @Composable { Text(text = stringResource(R.string.close_gate), fontSize = 18.sp) }
}
