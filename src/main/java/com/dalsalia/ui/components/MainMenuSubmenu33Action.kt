package com.dalsalia.ui.components

/**
 * Menu action that runs the optional mode selection callback, skipped when null, and then always
 * hides the menu.
 */
internal class MainMenuSubmenu33Action internal constructor(
    private val onGoToModeSelection: (() -> Unit)?,
    private val onHide: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onGoToModeSelection?.invoke()
        onHide()
    }
}
