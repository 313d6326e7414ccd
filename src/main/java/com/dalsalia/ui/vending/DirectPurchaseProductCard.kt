/*
 * The tile reports two gestures. A tap on the card goes to onSelect, and a tap on the round button
 * goes to AddFromImageAction with onAddToCart and the imageBounds state. onGloballyPositioned
 * hands the image's layout to ImageBoundsReporter, which gets the same state. The price is shown
 * in one of three forms: points on the redeem tab, a struck-out list price with the member price,
 * or the plain price.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalsalia.R
import com.dalsalia.data.VendingProduct
import com.dalsalia.utils.LanguageManager
import java.math.BigDecimal

/** A product in the grid: tapping it opens its detail, the round "+" adds one (up to the stock). */
@Composable
fun DirectPurchaseProductCard(
    product: VendingProduct,
    currentLanguage: LanguageManager.Language,
    qty: Int,
    hasMemberDiscount: Boolean,
    memberDiscountRate: Int,
    onAddToCart: (Rect) -> Unit,
    onSelect: () -> Unit,
    isRedeemTab: Boolean
) {
    // Starts as Rect.Zero. Kept with remember, so a value written here survives recomposition
    // until the click reads it.
    val imageBounds = remember { mutableStateOf(Rect.Zero) }
    // Example: qty 2 with stock 5 gives true, and qty 5 with stock 5 gives false. A stock of 0
    // gives false even at qty 0.
    val canAdd = qty < product.stock
    // Read here because stringResource is composable and the semantics lambda below is not.
    val addLabel = stringResource(R.string.vending_add_to_cart)
    // The whole card opens the detail view, but taps on the inner round button go to that button's
    // own clickable.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = DirectPurchaseClickAction(onSelect))) {
        Column(modifier = Modifier.padding(8.dp)) {
            // fillMaxWidth with aspectRatio(1f) makes a square as wide as the card. The rounded
            // surfaceVariant background shows behind the picture, and wherever the picture leaves
            // gaps.
            AsyncImage(
                model = product.displayImageUrl(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .onGloballyPositioned(ImageBoundsReporter(imageBounds))
            )
            // Long names are cut to one line, so tiles with long names keep the same text height.
            Text(product.displayNames().displayName(currentLanguage), fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // The order matters: the redeem tab wins over any member discount, so a member
                    // on that tab sees only points.
                    if (isRedeemTab) {
                        Text("${product.pointsCost} ${stringResource(R.string.vending_points_suffix)}", fontSize = 15.sp)
                    } else if (hasMemberDiscount) {
                        // With a discount, the list price is struck through and memberPrice,
                        // computed from memberDiscountRate, appears beside it in the primary
                        // colour.
                        Text(formatPrice(BigDecimal(product.price)), fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
                        Text("${stringResource(R.string.vending_member_price)} ${formatPrice(memberPrice(product, memberDiscountRate))}", fontSize = 15.sp, color = MaterialTheme.colorScheme.primary)
                    } else {
                        Text(formatPrice(BigDecimal(product.price)), fontSize = 15.sp)
                    }
                    // The "×qty" part is added only when qty > 0, e.g. stock 8 and qty 2 give
                    // "<prefix> 8  ×2".
                    Text("${stringResource(R.string.vending_stock_prefix)} ${product.stock}" + if (qty > 0) "  ×$qty" else "", fontSize = 12.sp)
                }
                // The "+" is grey, and does nothing, once the cart holds the whole stock.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(if (canAdd) MaterialTheme.colorScheme.primary else Color.Gray, CircleShape)
                        .clickable(enabled = canAdd, onClick = AddFromImageAction(onAddToCart, imageBounds))
                        .semantics { contentDescription = addLabel },
                    contentAlignment = Alignment.Center
                ) {
                    // The 14 dp Canvas sits centred in the 36 dp circle and draws with
                    // PlusIconDraw.
                    Canvas(modifier = Modifier.size(14.dp), onDraw = PlusIconDraw)
                }
            }
        }
    }
}
