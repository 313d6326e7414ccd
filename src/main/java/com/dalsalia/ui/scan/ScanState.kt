package com.dalsalia.ui.scan

/**
 * Entries compare by declaration order, from Ready through Success and Failed.
 */
enum class ScanState { Ready, Queued, Processing, Success, Failed }
