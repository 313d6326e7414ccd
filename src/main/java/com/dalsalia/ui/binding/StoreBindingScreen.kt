/*
 * Shows the store-binding screen: a top bar, a scrollable middle area with the bind-code input,
 * and a bottom bar with store info and a language switch. Only the typed code and the dialog's
 * visibility are held here; the caller owns loading, error and store state. Submitting passes the
 * current code to onBindStore. A non-null errorMessage opens a dialog, and closing it calls
 * onDismissError.
 */
package com.dalsalia.ui.binding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalsalia.R
import com.dalsalia.data.StoreInfo
import com.dalsalia.network.ApiService
import com.dalsalia.ui.components.AppAlertDialog
import com.dalsalia.ui.components.BottomBar
import com.dalsalia.ui.components.TopBar
import com.dalsalia.utils.LanguageManager

// 门店绑定界面
@Composable
fun StoreBindingScreen(
    onStoreBound: () -> Unit,
    onBindStore: (String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    currentLanguage: LanguageManager.Language,
    onLanguageChange: (LanguageManager.Language) -> Unit,
    storeInfo: StoreInfo?,
    onDismissError: () -> Unit,
    apiService: ApiService? = null
) {
    // Starts empty and survives recomposition through remember, but not activity recreation.
    var bindCode by remember { mutableStateOf("") }
    // Kept apart from errorMessage so the dialog hides as soon as the user dismisses it, even
    // before the caller clears the message.
    var showErrorDialog by remember { mutableStateOf(false) } // 控制对话框显示
    
    // 当有错误消息时显示对话框
    LaunchedEffect(errorMessage) {
        // The effect runs again only when errorMessage changes. If the same text arrives again
        // without first going back to null, the key is unchanged and the dialog stays closed.
        if (errorMessage != null) {
            showErrorDialog = true
        }
    }
    
    // SpaceBetween keeps the top bar at the top and the bottom bar at the bottom, while the
    // weighted middle column takes the space between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // 顶部导航栏
        TopBar(
            currentLanguage = currentLanguage,
            apiService = apiService,
            isDebugMode = true // 启用调试模式
        )
        
        // 中间内容区域，填充剩余空间
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The lambda reads bindCode when it is clicked, so it sends the latest text unchanged,
            // with no trim or empty check here.
            BindCodeInputSection(
                bindCode = bindCode,
                onBindCodeChange = { newValue -> bindCode = newValue },
                onBindStore = { onBindStore(bindCode) },
                isLoading = isLoading
            )
        }
        
        // 底部信息栏
        BottomBar(
            storeInfo = storeInfo,
            currentLanguage = currentLanguage,
            onLanguageChange = onLanguageChange
        )
    }
    
    // 显示错误消息
    if (showErrorDialog && errorMessage != null) {
        // Both ways of closing reset the local flag and notify the caller. The dialog also
        // disappears if the caller sets errorMessage to null.
        AppAlertDialog(
            onDismissRequest = { 
                showErrorDialog = false
                onDismissError()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showErrorDialog = false
                        onDismissError() // 在用户点击确定按钮时调用
                    }
                ) {
                    Text(stringResource(R.string.confirm))
                }
            },
            title = { Text(stringResource(R.string.error)) },
            text = { 
                Text(errorMessage)
            }
        )
    }
}
