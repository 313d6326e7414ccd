/*
 * Builds the body of the vending order result dialog as one composable: a top area for payment and
 * door status, a scrollable middle for purchased items and receipt rows, and an optional close
 * button at the bottom. The caller supplies every value, including the door status, the countdown
 * values and the deduct result, so the content redraws whenever any of these change. The literal
 * payment method "octopus" switches the layout to fill the whole space and adds a card receipt
 * section built from DeductResult.Success. The general order rows follow in every mode.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Divider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalsalia.R
import com.dalsalia.data.VendingProduct
import com.dalsalia.hardware.octopus.DeductResult
import com.dalsalia.utils.LanguageManager

/** 售货机订单结果对话框内容：开门状态、已购产品清单及小票信息。 */
@Composable
internal fun VendingOrderResultDialogContent(
                paymentMethod: String?,
                isFinished: Boolean,
                onClose: () -> Unit,
                paymentSuccess: Boolean,
                status: DoorOpenStatus,
                currentLanguage: LanguageManager.Language,
                doorSecondsLeft: Int,
                cartItems: List<Pair<VendingProduct, Int>>,
                deduct: DeductResult.Success?,
                storeHid: String?,
                orderNo: String,
                isEnglish: Boolean,
                orderTotalDimes: Long,
                paidDimes: Long,
                pointsEarned: Int,
                pointsDeducted: Int,
                orderTime: String,
                groupName: String,
                maskedPhone: String,
                secondsLeft: Int
        ) {
        // The "octopus" mode fills the full size so that the scroll area below can take the
        // leftover height through weight. In other modes the column only fills the width and wraps
        // its content.
        Column(
            modifier = (if (paymentMethod == "octopus") Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                .padding(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ========== 上半部分: 支付成功、状态消息 ==========
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // === 支付成功横幅（仅 paymentSuccess 时显示）===
                if (paymentSuccess) {
                    // The banner appears only when paymentSuccess is true. Each status branch
                    // below then uses smaller icons (32.dp instead of 48.dp) and smaller titles,
                    // so the banner stays the main heading.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has no content description because the text next to it carries
                        // the same message. It uses the same tint as the text.
                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color(0xFF4CAF50))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.vending_payment_successful),
                            color = Color(0xFF4CAF50),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // The divider spans 60% of the width, which sets the banner apart from the
                    // status area under it.
                    Divider(modifier = Modifier.fillMaxWidth(0.6f))
                    Spacer(Modifier.height(12.dp))
                }

                // === 状态消息区域 ===
                when (status) {
                    is DoorOpenStatus.Locked -> {
                        // Every status branch follows one pattern: an icon, a spacer and a title
                        // whose sizes depend on paymentSuccess, then a hint line. Compare with
                        // another branch before changing sizes here.
                        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(if (paymentSuccess) 32.dp else 48.dp), tint = Color(0xFF4CAF50))
                        Spacer(Modifier.height(if (paymentSuccess) 8.dp else 12.dp))
                        Text(stringResource(R.string.vending_door_locked_title), fontSize = if (paymentSuccess) 16.sp else 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.vending_door_locked_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp
                        )
                    }
                    is DoorOpenStatus.Opening -> {
                        // A spinner stands in for a static icon while the door is opening. This
                        // branch has no hint line.
                        CircularProgressIndicator(modifier = Modifier.size(if (paymentSuccess) 32.dp else 48.dp), color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.height(if (paymentSuccess) 8.dp else 16.dp))
                        Text(stringResource(R.string.vending_opening_door), fontSize = if (paymentSuccess) 16.sp else 18.sp, fontWeight = FontWeight.Medium)
                    }
                    is DoorOpenStatus.Opened -> {
                        // When the banner is hidden, this branch draws its own success icon and
                        // the payment-successful text. That way the success message appears once
                        // whether paymentSuccess is true or false.
                        if (paymentSuccess) {
                            Icon(Icons.Default.LockOpen, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color(0xFF4CAF50))
                        } else {
                            Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color(0xFF4CAF50))
                            Spacer(Modifier.height(12.dp))
                            Text(stringResource(R.string.vending_payment_successful), color = Color(0xFF4CAF50), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                        // The gap differs by mode because the paymentSuccess branch places the
                        // title right after a bare icon. The other branch places it after the
                        // success text.
                        Spacer(Modifier.height(if (paymentSuccess) 8.dp else 4.dp))
                        Text(stringResource(R.string.vending_door_opened_title), fontSize = if (paymentSuccess) 16.sp else 18.sp, fontWeight = FontWeight.Medium)
                        // 关门倒计时
                        Spacer(Modifier.height(4.dp))
                        // Reading doorSecondsLeft here makes this text recompose on every
                        // tick. Once the count reaches zero or below, the countdown is replaced by
                        // the locking message.
                        Text(
                            if (doorSecondsLeft > 0) stringResource(R.string.vending_door_opened_hint, doorSecondsLeft)
                            else stringResource(R.string.vending_door_opened_hint_locking),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp
                        )
                        // Inside this branch, status is smart-cast to DoorOpenStatus.Opened, which
                        // gives access to anyFailed. The warning row is added under the countdown
                        // only when that flag is set.
                        if (status.anyFailed) {
                            Spacer(Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The warning icon and text both use the theme error color so they
                                // read as one notice.
                                Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                                Spacer(Modifier.width(4.dp))
                                Text(stringResource(R.string.vending_some_doors_failed), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                            }
                        }
                    }
                    is DoorOpenStatus.Failed -> {
                        // The Failed and Uncertain branches share this layout and differ only in
                        // icon, tint and strings.
                        Icon(Icons.Default.Cancel, contentDescription = null, modifier = Modifier.size(if (paymentSuccess) 32.dp else 48.dp), tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(if (paymentSuccess) 8.dp else 12.dp))
                        Text(stringResource(R.string.vending_door_failed_title), fontSize = if (paymentSuccess) 16.sp else 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        // A blank message from the status falls back to the default failure
                        // string. For example, a message of "  " shows the resource text.
                        Text(
                            status.message.ifBlank { stringResource(R.string.vending_door_failed_message) },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    is DoorOpenStatus.Uncertain -> {
                        // Uncertain uses its own tint and shows only the fixed resource message.
                        // It does not read a message from the status.
                        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(if (paymentSuccess) 32.dp else 48.dp), tint = Color(0xFFFFA000))
                        Spacer(Modifier.height(if (paymentSuccess) 8.dp else 12.dp))
                        Text(stringResource(R.string.vending_door_uncertain_title), fontSize = if (paymentSuccess) 16.sp else 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.vending_door_uncertain_message),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    is DoorOpenStatus.Blocked -> {
                        // Blocked is the only branch whose title also uses the error color.
                        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(if (paymentSuccess) 32.dp else 48.dp), tint = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(if (paymentSuccess) 8.dp else 12.dp))
                        Text(stringResource(R.string.vending_blocked_title), fontSize = if (paymentSuccess) 16.sp else 22.sp, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(4.dp))
                        // The message is localised through displayName with currentLanguage. If
                        // the result is blank, the default blocked string is shown.
                        Text(
                            (status.message.displayName(currentLanguage)).ifBlank { stringResource(R.string.vending_blocked_default_message) },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    else -> {}
                }
            }

            // Statuses not matched above draw nothing in the status area, but this spacer still
            // separates it from the list.
            Spacer(Modifier.height(16.dp))

            // ========== 产品清单 + 小票信息 (可滚动) ==========
            val scrollState = rememberScrollState()
            // With weight(1f), the scroll area takes only the height left over after the status
            // area and close button. The button therefore stays visible while long receipts
            // scroll. Outside "octopus" mode the column has no weight and scrolls within the
            // dialog's own limits.
            Column(
                modifier = (if (paymentMethod == "octopus") Modifier.weight(1f) else Modifier)
                    .verticalScroll(scrollState)
            ) {
            // An empty cart skips both the item rows and the divider that ends them.
            if (cartItems.isNotEmpty()) {
                cartItems.forEach { (product, qty) ->
                    val name = product.displayNames()
                    // In English the name tries en, then tc, then sc. Otherwise it tries tc, then
                    // sc, then en. For example, with en = "" and tc = "可樂", both modes show "可樂".
                    // If all three are blank, the name is blank.
                    val productName = if (isEnglish) {
                        name.en.ifBlank { name.tc.ifBlank { name.sc.ifBlank { name.en } } }
                    } else {
                        name.tc.ifBlank { name.sc.ifBlank { name.en } }
                    }
                    // The image URL is fetched once per row and passed to AsyncImage as its model.
                    val imgUrl = product.displayImageUrl()
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The thumbnail is clipped to rounded corners before the background is
                        // applied, so the faint placeholder fill keeps the same shape while the
                        // image loads.
                        AsyncImage(
                            model = imgUrl,
                            contentDescription = productName,
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.width(12.dp))
                        // The name takes the remaining row width through weight and is cut to two
                        // lines. This keeps the quantity on the right aligned.
                        Text(productName, fontSize = 14.sp, modifier = Modifier.weight(1f),
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The quantity is shown with a multiplication sign. For example, qty 3
                        // renders as "×3".
                        Text("×$qty", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Divider()
                Spacer(Modifier.height(4.dp))
            }

            // ========== 小票详细信息 (Octopus 模式专有) ==========
            if (paymentMethod == "octopus" && deduct != null) {
                // This section needs both the "octopus" method and a non-null deduct. If either is
                // missing, the scroll area shows only the item list and the general rows.
                Spacer(Modifier.height(4.dp))
                Divider()
                Spacer(Modifier.height(4.dp))
                // trim removes the joining space when date or time is empty. For example, date ""
                // and time "12:00" gives "12:00". The row is still drawn even when both are empty.
                ReceiptRow(stringResource(R.string.octopus_receipt_datetime), "${deduct.date} ${deduct.time}".trim())
                // The shop number and device number rows are skipped when blank. The receipt
                // number and transaction id rows are always added.
                if (!storeHid.isNullOrBlank()) ReceiptRow(stringResource(R.string.octopus_receipt_shop_no), storeHid)
                if (deduct.deviceId.isNotBlank()) ReceiptRow(stringResource(R.string.octopus_receipt_device_no), deduct.deviceId)
                // The receipt number here is orderNo as given. A non-blank orderNo therefore
                // appears both here and in the general rows further down.
                ReceiptRow(stringResource(R.string.octopus_receipt_receipt_no), orderNo)
                ReceiptRow(stringResource(R.string.octopus_receipt_transaction_id), deduct.transactionId)
                Spacer(Modifier.height(8.dp))
                Divider()
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.octopus_receipt_payment_label),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 2.dp)
                )
                // The card number row shows deduct.cardId converted to a string.
                ReceiptRow(stringResource(R.string.octopus_receipt_card_no), deduct.cardId.toString())
                // 显示优惠
                if ((deduct.discountAmount?.toInt() ?: 0) > 0 && deduct.schemeNames.size > 1) {
                    // English uses schemeNames[0] and other languages use schemeNames[1]. Because
                    // of the size check above, index 1 exists whenever this line runs.
                    val vendLabel = if (isEnglish) deduct.schemeNames[0] else deduct.schemeNames.getOrElse(1) { deduct.schemeNames[0] }
                    // The guard above ensures discountAmount is non-null here. The value is shown
                    // with a leading minus sign.
                    ReceiptRow(vendLabel, "-${formatHKD(deduct.discountAmount!!.toLong())}")
                }
                // Amount Deducted 行
                ReceiptRow(stringResource(R.string.octopus_receipt_amount_deducted), formatHKD(deduct.transactionValue.toLong()))
                // 余额
                deduct.remainingValue?.let { remaining ->
                    ReceiptRow(
                        stringResource(R.string.octopus_receipt_remaining_value),
                        formatHKD(remaining.toLong())
                    )
                }

                // ========== 充值信息 ==========
                if (deduct.lastAddValueDate.isNotBlank() && deduct.lastAddValueType != null) {
                    // Only type codes 1, 2 and 4 map to label strings. Any other code yields an
                    // empty label.
                    val valueTypeStr = when (deduct.lastAddValueType) {
                        1 -> stringResource(R.string.octopus_value_type_cash)
                        2 -> stringResource(R.string.octopus_value_type_online)
                        4 -> stringResource(R.string.octopus_value_type_aavs)
                        else -> ""
                    }
                    // An unmapped type produces a blank label, so the whole last-add-value line is
                    // skipped. For example, type 3 shows nothing even when a date is present.
                    if (valueTypeStr.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            stringResource(R.string.octopus_last_add_value_by_on, valueTypeStr, deduct.lastAddValueDate),
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                // ========== 打印数据 ==========
                if (deduct.printData.isNotEmpty()) {
                    // Each print data row is drawn by PrintDataRow with the current language flag.
                    // The leading divider appears only when there are rows.
                    Spacer(Modifier.height(8.dp))
                    Divider()
                    Spacer(Modifier.height(4.dp))
                    deduct.printData.forEach { row ->
                        PrintDataRow(row, isEnglish)
                    }
                }

                // The closing divider separates the card receipt from the general order rows that
                // follow.
                Spacer(Modifier.height(8.dp))
                Divider()
                Spacer(Modifier.height(4.dp))
            }

            // ========== 订单总额等通用小票信息 ==========
            if (orderTotalDimes > 0) {
                // An order total of zero or less hides the row.
                ReceiptRow(stringResource(R.string.vending_order_total), formatHKD(orderTotalDimes))
            }
            // The paid amount appears only when it is positive and differs from the total. For
            // example, total 100 and paid 80 shows both rows, while paid 100 shows only the total.
            if (paidDimes > 0 && paidDimes != orderTotalDimes) {
                ReceiptRow(stringResource(R.string.vending_amount_paid), formatHKD(paidDimes))
            }
            // Points earned get a "+" prefix and points deducted a "-" prefix. A count of zero
            // hides either row.
            if (pointsEarned > 0) {
                ReceiptRow(stringResource(R.string.points_earn), "+$pointsEarned")
            }
            if (pointsDeducted > 0) {
                ReceiptRow(stringResource(R.string.points_deduction_title), "-$pointsDeducted")
            }
            // Each remaining general row is skipped when its text is blank, so the receipt grows
            // only with the data that is known.
            if (orderTime.isNotBlank()) {
                ReceiptRow(stringResource(R.string.vending_order_time), orderTime)
            }
            if (groupName.isNotBlank()) {
                ReceiptRow(stringResource(R.string.vending_vending_machine), groupName)
            }
            if (orderNo.isNotBlank()) {
                ReceiptRow(stringResource(R.string.vending_order_no), orderNo)
            }
            if (maskedPhone.isNotBlank()) {
                ReceiptRow(stringResource(R.string.vending_phone), maskedPhone)
            }
            } // end inner scrollable column

            // ========== 通用关闭按钮 ==========
            if (isFinished) {
                // The close control appears only once isFinished is true. Its label includes
                // secondsLeft, so it redraws on every change of that value.
                Spacer(Modifier.height(16.dp))
                // The Text acts as a pill-shaped button. clip comes before background so the fill
                // is rounded, and clickable comes before padding so the padded area also responds
                // to taps and calls onClose.
                Text(
                    stringResource(R.string.vending_close_in_seconds, secondsLeft),
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.primary)
                        .clickable(onClick = onClose)
                        .padding(horizontal = 48.dp, vertical = 16.dp),
                    color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp, textAlign = TextAlign.Center
                )
            }
        }
}
