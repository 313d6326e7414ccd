package com.dalsalia.ui.components

/**
 * downloadProgress is read when invoked, so the current download state picks the branch.
 */
private class MainMenuSubmenuContent27(private val controller: SystemSettingsController) : () -> Unit {
    // Cancels a running download, otherwise starts installing the latest APK
    override fun invoke(): Unit = if (controller.downloadProgress != null) controller.cancelDownload() else controller.installLatestApk()
}
