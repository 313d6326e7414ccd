/*
 * Four composable RowScope lambdas each draw one Text whose string is read from resources at
 * composition; as object vals they are built once and reused.
 */
package com.dalsalia.ui.vending.octopus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalsalia.R

// Button label content for OctopusTapCardDialog, kept as shared singleton lambdas.
internal object OctopusTapCardDialogSingletons {
    /**
     * lambda1 to lambda3 render the cancel string, while lambda4 renders retry.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_cancel)) }

    internal val lambda2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_cancel)) }

    internal val lambda3: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_cancel)) }

    internal val lambda4: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_retry)) }
}
