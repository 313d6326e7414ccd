/*
 * Six composable RowScope lambdas each draw one Text whose string is read from resources when
 * composed. As vals of an object, each is built once and the same instance comes back on every
 * access.
 */
package com.dalsalia.ui.vending.octopus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalsalia.R

// Button label content for OctopusEnquiryDialog, kept as shared singleton lambdas.
internal object OctopusEnquiryDialogSingletons {
    /**
     * lambda1, lambda2, lambda3 and lambda5 all render the cancel string but are still distinct
     * instances.
     */
    internal val lambda1: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_cancel)) }

    internal val lambda2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_cancel)) }

    internal val lambda3: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_cancel)) }

    /**
     * lambda4 and lambda6 render the retry string.
     */
    internal val lambda4: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_retry)) }

    internal val lambda5: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_cancel)) }

    internal val lambda6: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.octopus_retry)) }
}
