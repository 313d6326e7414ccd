package com.dalsalia

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalsalia.network.ApiService
import com.dalsalia.network.createApiService
import com.dalsalia.ui.binding.StoreBindingScreen
import com.dalsalia.ui.components.GatePassTheme
import com.dalsalia.ui.components.ProvideDialogHost
import com.dalsalia.ui.loading.LoadingScreen
import com.dalsalia.utils.GateScanner
import com.dalsalia.utils.LanguageManager
import com.dalsalia.utils.LocalStorage
import com.dalsalia.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * The kiosk's one activity: builds the storage, the API client and the view model, then shows the
 * screen that MainViewModel's ScreenState names.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val localStorage = LocalStorage(applicationContext)
        val baseUrl = localStorage.getBaseUrlBlocking() ?: BuildConfig.DEFAULT_BASE_URL
        val apiService = createApiService(baseUrl)
        val viewModel = ViewModelProvider(
            this,
            MainViewModel.Factory(localStorage, GateScanner(applicationContext), apiService)
        )[MainViewModel::class.java]
        viewModel.initialize()
        viewModel.observeStoreInfo()

        val baseUrlProvider = BaseUrlProvider(
            baseUrl = baseUrl,
            defaultBaseUrl = BuildConfig.DEFAULT_BASE_URL,
            onBaseUrlChange = { newUrl ->
                // The API client and the view model are built for one base URL: start afresh.
                lifecycleScope.launch {
                    localStorage.saveBaseUrl(newUrl)
                    finish()
                    startActivity(Intent(this@MainActivity, MainActivity::class.java))
                }
            },
            getBaseUrl = { localStorage.getBaseUrlBlocking() ?: BuildConfig.DEFAULT_BASE_URL }
        )

        setContent {
            CompositionLocalProvider(LocalBaseUrlProvider provides baseUrlProvider) {
                GatePassTheme {
                    ProvideDialogHost {
                        KioskApp(viewModel, localStorage, apiService)
                    }
                }
            }
        }
    }

    @Composable
    private fun KioskApp(viewModel: MainViewModel, localStorage: LocalStorage, apiService: ApiService) {
        val screenState by viewModel.screenState.collectAsState()
        val storeInfo by viewModel.storeInfo.collectAsState()
        val errorMessage by viewModel.errorMessage.collectAsState()
        val isLoadingBinding by viewModel.isLoadingBinding.collectAsState()
        val language by localStorage.language.collectAsState(initial = LanguageManager.Language.ENGLISH)
        val onLanguageChange: (LanguageManager.Language) -> Unit = {
            lifecycleScope.launch { localStorage.saveLanguage(it) }
        }
        val localized = remember(language) { LanguageManager.setLanguage(this, language) }

        CompositionLocalProvider(
            LocalContext provides localized,
            LocalConfiguration provides localized.resources.configuration
        ) {
            when (screenState) {
                ScreenState.Binding -> StoreBindingScreen(
                    onStoreBound = {},
                    onBindStore = { code -> viewModel.bindStore(code, this) },
                    isLoading = isLoadingBinding,
                    errorMessage = errorMessage,
                    currentLanguage = language,
                    onLanguageChange = onLanguageChange,
                    storeInfo = storeInfo,
                    onDismissError = { viewModel.clearError() },
                    apiService = apiService
                )
                // A state whose screen is not part of the app yet shows the loading screen.
                else -> LoadingScreen()
            }
        }
    }
}
