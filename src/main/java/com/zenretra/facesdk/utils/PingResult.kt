/*
 * Holds round-trip statistics in milliseconds and the packet-loss text parsed from one ping run.
 */
package com.zenretra.facesdk.utils

data class PingResult(
    val min: Float,
    val max: Float,
    val avg: Float,
    val mdev: Float,
    val packetLossRate: String,
)
