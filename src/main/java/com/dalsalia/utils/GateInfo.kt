/*
 * Pairs a gate's IP address string with its integer device ID.
 */
package com.dalsalia.utils

data class GateInfo(
    val ip: String,
    val deviceId: Int
)
