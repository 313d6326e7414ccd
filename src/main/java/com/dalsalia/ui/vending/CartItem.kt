/*
 * One cart line is drawn from the product and the caller's quantity, and the line keeps no state.
 * Changes go up through onAdd and onRemove, wrapped in their action objects. isRedemption switches
 * the line total between points and money.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalsalia.R
import com.dalsalia.data.VendingProduct
import com.dalsalia.utils.LanguageManager
import java.math.BigDecimal

/** A cart line: the product, its price or points, and "-" quantity "+". */
@Composable
fun CartItem(
    product: VendingProduct,
    quantity: Int,
    currentLanguage: LanguageManager.Language,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
    isRedemption: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The image is cropped to a 48 dp square, so pictures of any shape line up.
        AsyncImage(model = product.displayImageUrl(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(48.dp))
        // weight(1f) lets the name take the free width and pushes the total and buttons to the
        // right.
        Text(product.displayNames().displayName(currentLanguage), modifier = Modifier.weight(1f), fontSize = 16.sp)
        // The total is for the whole line, not one unit. Points mode gives e.g. 30 × 3 = "90
        // <suffix>". Money mode multiplies in BigDecimal, e.g. price 12.5 × 2 = 25.0, before
        // formatPrice.
        Text(
            if (isRedemption) "${product.pointsCost * quantity} ${stringResource(R.string.vending_points_suffix)}"
            else formatPrice(BigDecimal(product.price).multiply(BigDecimal(quantity))),
            fontSize = 14.sp
        )
        // "-" is always enabled; what happens at quantity 1 is up to onRemove.
        OutlinedButton(onClick = CartItemRemoveAction(onRemove)) { Text("-") }
        Text("$quantity", fontWeight = FontWeight.Bold)
        // "+" is disabled once quantity reaches stock, e.g. 3 of 3, and also when stock is 0.
        OutlinedButton(onClick = CartItemAddAction(onAdd), enabled = quantity < product.stock) { Text("+") }
    }
}
