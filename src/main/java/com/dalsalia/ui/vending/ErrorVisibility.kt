/*
 * Reports whether an error should be shown: true if a string resource id is set (nonzero) or a raw
 * message exists.
 */
package com.dalsalia.ui.vending

internal class ErrorVisibility(
    private val errorMessageRes: androidx.compose.runtime.MutableIntState,
    private val errorMessageRaw: androidx.compose.runtime.MutableState<String?>
) : () -> Boolean {
    override fun invoke(): Boolean = readErrorMessageRes(errorMessageRes) != 0 || readErrorMessageRaw(errorMessageRaw) != null
}
