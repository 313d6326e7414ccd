package com.dalsalia.ui.scan

/**
 * Entries compare by declaration order, from Init and Ready through Success and Failed.
 */
enum class ScanState { Init, Ready, Queued, Processing, Success, Failed }
