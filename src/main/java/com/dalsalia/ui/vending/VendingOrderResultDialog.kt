/*
 * Shows the vending order result dialog, which stays modal while the door status is Opening and
 * can be dismissed for any other status. Two coroutine countdowns keyed on the door status drive
 * the seconds shown on screen. One closes the dialog when it runs out; the other only counts down
 * while the door is Opened. Every argument, plus both remaining-seconds values, is passed through
 * to VendingOrderResultDialogContent for rendering. PrintDataRow renders one Octopus print row,
 * picking the language and alignment from the row's fields.
 */
package com.dalsalia.ui.vending

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dalsalia.data.VendingProduct
import com.dalsalia.hardware.octopus.DeductResult
import com.dalsalia.hardware.octopus.OctopusPrintRow
import com.dalsalia.ui.components.AppDialog
import com.dalsalia.utils.LanguageManager
import kotlinx.coroutines.delay

@Composable
internal fun VendingOrderResultDialog(
    status: DoorOpenStatus,
    cartItems: List<Pair<VendingProduct, Int>>,
    orderNo: String,
    orderTotalDimes: Long,
    paidDimes: Long,
    orderTime: String,
    groupName: String,
    maskedPhone: String,
    currentLanguage: LanguageManager.Language,
    countdownSeconds: Int = 60,
    doorOpenCountdownSeconds: Int = 10,
    paymentSuccess: Boolean = false,
    paymentMethod: String? = null,
    deduct: DeductResult.Success? = null,
    storeHID: String? = null,
    pointsEarned: Int = 0,
    pointsDeducted: Int = 0,
    onClose: () -> Unit
) {
    val isEnglish = currentLanguage == LanguageManager.Language.ENGLISH
    // Any status other than Opening counts as finished, and that flag gates both dismissal and the
    // auto-close countdown.
    val isFinished = status !is DoorOpenStatus.Opening
    // Remembered without keys, so these values survive recomposition and are reset only by the
    // effects below.
    var secondsLeft by remember { mutableIntStateOf(countdownSeconds) }
    var doorSecondsLeft by remember { mutableIntStateOf(doorOpenCountdownSeconds) }

    // Keyed on status, so every status change cancels the running loop and starts it again. With
    // the default 60, onClose fires after about sixty one-second ticks. A status change mid-count
    // cancels that run before it reaches onClose.
    LaunchedEffect(status) {
        if (isFinished) {
            secondsLeft = countdownSeconds
            while (secondsLeft > 0) {
                delay(1000)
                secondsLeft--
            }
            onClose()
        }
    }

    // Runs only for Opened and closes nothing. For other statuses doorSecondsLeft keeps its last
    // value; with the default 10 it falls from 10 to 0 over about ten seconds.
    LaunchedEffect(status) {
        if (status is DoorOpenStatus.Opened) {
            doorSecondsLeft = doorOpenCountdownSeconds
            while (doorSecondsLeft > 0) {
                delay(1000)
                doorSecondsLeft--
            }
        }
    }

    // While the door is Opening, back presses, outside taps and dismiss requests are all ignored.
    AppDialog(
        onDismissRequest = { if (isFinished) onClose() },
        properties = DialogProperties(
            dismissOnBackPress = isFinished,
            dismissOnClickOutside = isFinished
        )
    ) {
        // Octopus payments get a surface filling 90% of the available height; other methods size
        // to their content.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .then(if (paymentMethod == "octopus") Modifier.fillMaxHeight(0.9f) else Modifier),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            VendingOrderResultDialogContent(
                paymentMethod = paymentMethod,
                isFinished = isFinished,
                onClose = onClose,
                paymentSuccess = paymentSuccess,
                status = status,
                currentLanguage = currentLanguage,
                doorSecondsLeft = doorSecondsLeft,
                cartItems = cartItems,
                deduct = deduct,
                storeHid = storeHID,
                orderNo = orderNo,
                isEnglish = isEnglish,
                orderTotalDimes = orderTotalDimes,
                paidDimes = paidDimes,
                pointsEarned = pointsEarned,
                pointsDeducted = pointsDeducted,
                orderTime = orderTime,
                groupName = groupName,
                maskedPhone = maskedPhone,
                secondsLeft = secondsLeft
            )
        }
    }
}

/** 八达通打印数据的单行渲染:按 format 对齐,l.r 类型且有附加内容时左右分列排版。 */
@Composable
internal fun PrintDataRow(row: OctopusPrintRow, isEnglish: Boolean) {
    // Local text falls back to English when it is blank, but English mode uses the English field
    // even if that is blank.
    val content = if (isEnglish) row.contentEn else row.contentLocal.ifBlank { row.contentEn }
    val extra = if (isEnglish) row.extraEn else row.extraLocal.ifBlank { row.extraEn }
    // Rows with nothing to show produce no layout at all.
    if (content.isBlank() && extra.isBlank()) return
    // Format 1 centres the text, 2 aligns it to the end, and any other value aligns it to the
    // start.
    val align = when (row.format) {
        1 -> TextAlign.Center
        2 -> TextAlign.End
        else -> TextAlign.Start
    }
    // The content takes the leftover width through its weight, so the extra text keeps its natural
    // width at the right edge. This branch ignores the format alignment. An l.r row with blank
    // extra text falls through to the single Text.
    if (row.type == "l.r" && extra.isNotBlank()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = content, modifier = Modifier.weight(1f), fontSize = 12.sp)
            Text(text = extra, textAlign = TextAlign.End, fontSize = 12.sp)
        }
    } else {
        Text(
            text = content,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp),
            fontSize = 12.sp,
            textAlign = align
        )
    }
}
