/*
 * Shows the package-scan screen for a hardware scanner that types a code into a hidden EditText
 * and ends it with Enter. The key listener passes the trimmed code to onScan, but only while the
 * state is Ready, Success or Failed. In other states it shows a "busy" toast and drops the input.
 * The caller owns scanState, orderNumber and resultMessage, and this screen only reads them to
 * pick which middle view to draw. Success and Failed each run a 15-second countdown that ends in
 * onBack, and the page sits between a TopBar and a BottomBar.
 */
package com.dalsalia.ui.scan

import android.text.InputType
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalsalia.R
import com.dalsalia.data.StoreInfo
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.TopBar
import com.dalsalia.utils.LanguageManager
import kotlinx.coroutines.delay

/**
 * The screen never changes scanState itself; it only reports through onScan and onBack, so the
 * caller must move the state forward for the view to change.
 */
@Composable
fun PackageScanScreen(
    storeHID: String?,
    authToken: String? = null,
    apiService: ApiService? = null,
    maintenanceMode: Boolean,
    onEnterMaintenanceMode: () -> Unit,
    onExitMaintenanceMode: () -> Unit,
    stationName: String,
    onScan: (String) -> Unit,
    onBack: () -> Unit,
    scanState: ScanState,
    orderNumber: String,
    resultMessage: String,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    storeInfo: StoreInfo?,
    onGoToModeSelection: () -> Unit,
    onClearStore: () -> Unit = {}
) {
    // 存储EditText的引用，以便在任何时候都能主动获取焦点
    val editTextRef = remember { mutableStateOf<EditText?>(null) }
    val context = LocalContext.current
    // The key listener is built once in the AndroidView factory and keeps this holder, so it reads
    // the latest state through it. Reading scanState directly would freeze the value from the
    // first composition.
    val currentScanState = rememberUpdatedState(scanState)

    // 根据语言获取店铺名称：简体、繁体、英文
    val shopName = storeInfo?.let {
        // SIMPLIFIED picks names.sc, TRADITIONAL picks names.tc, and any other language falls back
        // to names.en. A null storeInfo gives a null shopName to the TopBar.
        when (currentLanguage) {
            LanguageManager.Language.SIMPLIFIED -> it.names.sc
            LanguageManager.Language.TRADITIONAL -> it.names.tc
            else -> it.names.en
        }
    }

    // Keyed on scanState, so the effect runs again on every state change and pulls focus back to
    // the hidden field whenever the screen returns to Ready. If the field has not been created
    // yet, the safe call skips the request.
    LaunchedEffect(scanState) {
        if (scanState == ScanState.Ready) {
            editTextRef.value?.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // 固定顶部栏 - 使用TopBar组件
        TopBar(
            currentLanguage = currentLanguage,
            storeHID = storeHID,
            authToken = authToken,
            apiService = apiService,
            maintenanceMode = maintenanceMode,
            onEnterMaintenanceMode = onEnterMaintenanceMode,
            storeName = shopName,
            onGoToModeSelection = onGoToModeSelection,
            onClearStore = onClearStore,
            onExitMaintenanceMode = onExitMaintenanceMode
        )

        // 中间主内容区
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // 隐藏的EditText用于接收扫描器输入
            AndroidView(
                factory = { ctx ->
                    EditText(ctx).apply {
                        // TYPE_NULL together with showSoftInputOnFocus = false keeps the on-screen
                        // keyboard hidden while the field holds focus. Key events from the scanner
                        // still arrive.
                        inputType = InputType.TYPE_NULL
                        showSoftInputOnFocus = false
                        // Returns true for every Enter key-up, so that event is consumed even when
                        // the buffer is empty. All other keys return false and reach the EditText,
                        // which builds up the scanned characters.
                        setOnKeyListener { _, keyCode, event ->
                            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                                val scanned = text.toString()
                                // A blank buffer is ignored and not cleared. Leftover whitespace
                                // is later removed by trim() when the next real code is sent.
                                if (scanned.isNotBlank()) {
                                    // Scanning again is allowed from Success and Failed, so a new
                                    // package can be handled during the countdown. Queued,
                                    // Processing and Init fall to the toast branch; for example,
                                    // scanning "AB12" while Processing shows the toast, clears the
                                    // field and never calls onScan.
                                    if (currentScanState.value == ScanState.Ready || currentScanState.value == ScanState.Success || currentScanState.value == ScanState.Failed) {
                                        onScan(scanned.trim())
                                        // Clearing after each accepted scan makes the next code
                                        // start from an empty buffer. Without it, codes would run
                                        // together, such as "AB12CD34".
                                        text.clear()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.scan_processing_toast),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // The rejected input is also cleared, so it is not sent
                                        // along with the next accepted scan.
                                        text.clear()
                                    }
                                }
                                true
                            } else {
                                false
                            }
                        }
                        // 存储引用以便未来可以通过该引用主动获取焦点
                        editTextRef.value = this
                    }
                },
                modifier = Modifier
                    .size(1.dp)
                    .alpha(0f),
                update = { editText ->
                    // 当扫描状态变为Ready时，自动获取焦点
                    if (scanState == ScanState.Ready) {
                        // This runs when AndroidView recomposes. It requests focus on the view it
                        // is given in Ready, which covers the case where the LaunchedEffect ran
                        // before editTextRef was set. The field is kept 1dp wide and fully
                        // transparent instead of being removed, so it stays attached and can keep
                        // focus.
                        editText.requestFocus()
                    }
                }
            )

            // Each branch fills only the middle column; the top and bottom bars stay the same in
            // every state.
            when (scanState) {
                ScanState.Ready -> {
                    Image(
                        painter = painterResource(id = R.drawable.scan),
                        contentDescription = null,
                        modifier = Modifier
                            .size(250.dp)
                            .clip(CircleShape),
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.scan_prompt),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 36.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                }

                // Queued and Processing share one waiting view that shows the order number under a
                // spinner.
                ScanState.Queued, ScanState.Processing -> {
                    Text(
                        text = stringResource(R.string.scan_processing_wait),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(80.dp),
                        strokeWidth = 12.dp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = orderNumber,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )
                }

                ScanState.Success -> {
                    // The counter starts at 15 each time the screen enters Success, because the
                    // remember is keyed on scanState and the branch leaves composition when the
                    // state changes.
                    val countdown = remember(scanState) { mutableStateOf(15) }

                    // 倒计时并在结束时返回的逻辑
                    LaunchedEffect(scanState) {
                        // Fifteen one-second ticks take the counter from 15 to 0, then onBack
                        // runs. If the state leaves Success first, the effect is cancelled and
                        // this onBack call never happens.
                        while (countdown.value > 0) {
                            delay(1000)
                            countdown.value--
                        }
                        onBack()
                    }

                    // 1. 判断是否是"已出库"
                    val isAlreadyShipped = remember(resultMessage) {
                        // This is a plain substring test on resultMessage that accepts either the
                        // simplified or the traditional spelling. It is recomputed only when
                        // resultMessage changes.
                        resultMessage.contains("已出库") || resultMessage.contains("已出庫")
                    }

                    // 2. 根据类型选择不同的图标 (注意：这里未使用 ColorFilter，以便保留图标原始颜色)
                    val iconRes = if (isAlreadyShipped) R.drawable.ic_warn else R.drawable.ic_ok

                    Icon(
                        painter = painterResource(id = iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = Color.Unspecified // [关键] 保持图标的内置颜色
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    // 3. 根据类型选择不同的文案
                    val titleRes = if (isAlreadyShipped) R.string.scan_already_shipped else R.string.scan_success
                    // These title colours tell an already-shipped package apart from a normal
                    // success.
                    val titleColor = if (isAlreadyShipped) Color(0xFFFFA726) else Color(0xFF4CAF50)

                    Text(
                        text = stringResource(id = titleRes),
                        color = titleColor,
                        fontSize = 24.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // For an already-shipped package, the screen shows a fixed localized message
                    // instead of the server text. Otherwise resultMessage is shown unchanged.
                    val displayResultMessage = if (isAlreadyShipped) {
                        stringResource(id = R.string.scan_already_shipped_message)
                    } else {
                        resultMessage
                    }

                    Text(
                        text = displayResultMessage,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    Button(
                        onClick = { onBack() },
                        modifier = Modifier
                            .height(48.dp)
                            .fillMaxWidth(0.5f)
                    ) {
                        // This label is read from countdown.value, so it recomposes every second
                        // and counts down, for example from 15 to 0.
                        Text(
                            text = stringResource(id = R.string.back_countdown, countdown.value),
                            fontSize = 18.sp
                        )
                    }
                }

                ScanState.Failed -> {
                    // Failed uses the same countdown pattern as Success: it restarts at 15 on
                    // entry and calls onBack when it reaches 0.
                    val countdown = remember(scanState) { mutableStateOf(15) }

                    LaunchedEffect(scanState) {
                        while (countdown.value > 0) {
                            delay(1000)
                            countdown.value--
                        }
                        onBack()
                    }

                    // 1. 判断是否是"未入库"
                    val isNotInStock = remember(resultMessage) {
                        // This is the same two-spelling substring check as in Success, here for
                        // the not-in-stock phrase.
                        resultMessage.contains("未入库") || resultMessage.contains("未入庫")
                    }

                    // 2. 指定图标 (只使用 ic_error)
                    val iconRes = R.drawable.ic_error

                    Icon(
                        painter = painterResource(id = iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = Color.Unspecified // [关键] 保持图标的内置颜色
                    )
                    Spacer(modifier = Modifier.height(24.dp))

                    Text(
                        text = stringResource(id = R.string.scan_failed),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 24.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // 3. 使用格式化的 XML 文案
                    val displayMessage = if (isNotInStock) {
                        // The localized not-received text is formatted with orderNumber. Any other
                        // failure shows resultMessage as it came in.
                        stringResource(id = R.string.scan_not_received, orderNumber)
                    } else {
                        resultMessage
                    }
                    Text(
                        text = displayMessage,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Button(
                        onClick = { onBack() },
                        modifier = Modifier
                            .height(48.dp)
                            .fillMaxWidth(0.5f)
                    ) {
                        Text(
                            text = stringResource(id = R.string.back_countdown, countdown.value),
                            fontSize = 18.sp
                        )
                    }
                }
                // In Init the middle area stays empty, and scans in this state are rejected with
                // the toast.
                ScanState.Init -> {
                    // Do nothing.
                }
            }
        }

        // 固定底部栏
        BottomBar(
            storeInfo = storeInfo,
            currentLanguage = currentLanguage,
            onLanguageChange = onLanguageChange,
            stationName = stationName
        )
    }
}
