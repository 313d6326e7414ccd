/*
 * Models a settlement outcome as Success with counts and totals, Fail with a nullable message,
 * Error with a required message, or Cancelled.
 */
package com.dalsalia.hardware.octopus

sealed class SettleResult {
    data class Success(
        val date: String = "",
        val time: String = "",
        val deductCount: Int = 0,
        val deductTotal: Int = 0,
        val addValueCount: Int = 0,
        val addValueTotal: Int = 0,
        val xfilename: String = ""
    ) : SettleResult()

    data class Fail(val message: String?) : SettleResult()

    data class Error(val message: String) : SettleResult()

    object Cancelled : SettleResult()
}
