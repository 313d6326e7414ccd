/*
 * Copies each StoreInfo emission into Compose state, keeping the restart time only when it is
 * non-blank, and null otherwise, including for a null StoreInfo.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.MutableState
import com.dalsalia.data.StoreInfo
import kotlinx.coroutines.flow.FlowCollector

private class RestartTimeCollector(
    private val restartTimeState: MutableState<String?>
): FlowCollector<StoreInfo?> {
    override suspend fun emit(value: StoreInfo?) {
        val newValue = if (!(value?.restartTime.isNullOrBlank())) value?.restartTime else null
        restartTimeState.value = newValue
    }
}
