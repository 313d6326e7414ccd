/*
 * Composable label for the cart bar button that shows the redeem string when a points total is
 * given and the pay string otherwise, in bold large body text.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

class CartBarButtonLabel(private val pointsTotal: Int?) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(
            text = stringResource(if (pointsTotal != null) com.dalsalia.R.string.vending_redeem else com.dalsalia.R.string.vending_pay),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold
        )
    }
}
