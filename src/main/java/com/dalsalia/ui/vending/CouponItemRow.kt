/*
 * Draws one coupon entry in a list: a radio button and the coupon name on one row, with an
 * optional description and an optional reason line below it. The row keeps no state of its own.
 * The selection, the no-coupon choice, the countdown key and the dialog flag are shared
 * MutableStates that are passed straight to the radio button's click handler.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalsalia.R

internal class CouponItemRow(
    private val item: com.dalsalia.network.CouponItem,
    private val language: com.dalsalia.utils.LanguageManager.Language,
    private val unavailableReason: String?,
    private val isSelected: Boolean,
    private val isSelectable: Boolean,
    private val isAvailable: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val selectedCouponId: androidx.compose.runtime.MutableState<Int?>,
    private val explicitlyNoCoupon: androidx.compose.runtime.MutableState<Boolean>,
    private val membershipCountdownKey: androidx.compose.runtime.MutableIntState,
    private val showCouponDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
            // When isSelectable is false, enabled is false and clicks do nothing. A new
            // CouponSelectAction is built on each recomposition from the current flags and shared
            // states.
            RadioButton(
                selected = isSelected,
                onClick = CouponSelectAction(isSelectable, item, scope, selectedCouponId, explicitlyNoCoupon, membershipCountdownKey, showCouponDialog),
                modifier = Modifier.size(32.dp),
                enabled = isSelectable,
                colors = androidx.compose.material3.RadioButtonDefaults.colors(selectedColor = androidx.compose.material3.MaterialTheme.colorScheme.primary)
            )
            Spacer(Modifier.width(8.dp))
            // isAvailable and isSelectable are separate flags. An unavailable coupon gets a
            // suffix: the name Welcome becomes Welcome followed by the coupon_used text in
            // parentheses. The colour depends only on isSelectable. weight(1f) gives the name all
            // the width left after the 32 dp button and the 8 dp spacer.
            Text(
                text = item.name + if (!isAvailable) " (" + stringResource(R.string.coupon_used) + ")" else "",
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = if (isSelectable) androidx.compose.material3.MaterialTheme.colorScheme.onSurface else androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
        }
        // Both lines below are indented 40 dp, which is the 32 dp radio button plus the 8 dp
        // spacer, so they line up under the name.
        if (item.hasDescription) {
            Text(
                text = item.description.displayName(language),
                modifier = Modifier.padding(start = 40.dp),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
        }
        // The reason appears in the error colour whenever it is non-null, even when it is an empty
        // string.
        if (unavailableReason != null) {
            Text(
                text = unavailableReason,
                modifier = Modifier.padding(start = 40.dp),
                color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
        }
    }
    }
}
