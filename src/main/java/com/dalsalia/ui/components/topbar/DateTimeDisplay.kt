/*
 * Shows a top-bar clock. A millisecond state updated once per second drives recomposition, and
 * each new value is formatted into a date line and an HH:mm time line for the chosen language. The
 * time sits in a row after a network indicator, which gets the store id and maintenance callback
 * unchanged.
 */
package com.dalsalia.ui.components.topbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsalia.utils.LanguageManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun DateTimeDisplay(
    currentLanguage: LanguageManager.Language,
    storeHID: String? = null,
    onEnterMaintenanceMode: () -> Unit = {}
) {
    // 实时更新时间
    var currentTime by remember { mutableStateOf(System.currentTimeMillis()) }
    
    // Keyed on Unit, so the loop starts once when this composable enters composition and is
    // cancelled when it leaves; a language change does not restart it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L) // 每秒更新一次
            currentTime = System.currentTimeMillis()
        }
    }
    
    // Rebuilt on every recomposition from currentTime in the device's default time zone, so the
    // formatting block below reads the same instant it is keyed on.
    val calendar = Calendar.getInstance().apply {
        timeInMillis = currentTime
    }
    
    // 根据语言格式化日期
    val (dateText, timeText) = remember(currentTime, currentLanguage) {
        // Runs again only when currentTime or the language changes, which in practice means about
        // once per second.
        when (currentLanguage) {
            LanguageManager.Language.ENGLISH -> {
                val locale = Locale.ENGLISH
                // Space-separated fields: abbreviated weekday, abbreviated month, two-digit day,
                // four-digit year.
                val dateFormat = SimpleDateFormat("EEE MMM dd yyyy", locale)
                val timeFormat = SimpleDateFormat("HH:mm", locale)
                
                val date = dateFormat.format(calendar.time)
                val time = timeFormat.format(calendar.time)
                
                Pair(date, time)
            }
            else -> {
                // Every language other than ENGLISH and SIMPLIFIED falls through to the
                // traditional Chinese locale.
                val locale = if (currentLanguage == LanguageManager.Language.SIMPLIFIED) {
                    Locale.SIMPLIFIED_CHINESE
                } else {
                    Locale.TRADITIONAL_CHINESE
                }
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", locale)
                val timeFormat = SimpleDateFormat("HH:mm", locale)
                
                // 获取星期几
                val weekDays = arrayOf("日", "一", "二", "三", "四", "五", "六")
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes the
                // array; for example, Wednesday is 4, which gives index 3.
                val weekDay = weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]
                
                val date = dateFormat.format(calendar.time)
                val time = timeFormat.format(calendar.time)
                
                Pair("$date 星期$weekDay", time)
            }
        }
    }
    
    // End alignment keeps the shorter time row flush right under the date.
    Column(horizontalAlignment = Alignment.End) {
        Text(
            text = dateText,
            color = Color.Gray,
            fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // 网络状态小标
            NetworkIndicator(storeHID = storeHID, onEnterMaintenanceMode = onEnterMaintenanceMode)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = timeText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
