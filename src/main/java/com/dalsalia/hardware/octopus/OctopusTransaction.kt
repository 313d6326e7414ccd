package com.dalsalia.hardware.octopus

/**
 * Card transaction history record.
 */
data class OctopusTransaction(
    val date: String,
    val time: String,
    val amount: Int,
    val machineId: String
)
