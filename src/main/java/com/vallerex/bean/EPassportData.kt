package com.vallerex.bean

/**
 * An e-passport's data as a read gives it: the keys it was opened with, and how long the read took
 * (ms).
 */
data class EPassportData(
    var documentNumber: String? = null,
    var dateOfBirth: String? = null,
    var dateOfExpiry: String? = null,
    var duration: Long = 0
)
