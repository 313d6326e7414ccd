/*
 * Tracks a gate-open attempt as loading, success or failure.
 */
package com.dalsalia.ui.gate

enum class GateOpenState { Loading, Success, Failed }
