package com.dalsalia.hardware.octopus

/**
 * Print data row.
 */
data class OctopusPrintRow(
    val type: String,
    val format: Int,
    val contentEn: String,
    val extraEn: String,
    val contentLocal: String,
    val extraLocal: String
)
