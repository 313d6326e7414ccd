package com.dalsalia.hardware.octopus

/**
 * Octopus card reader interface.
 *
 * Card operations return a DeductResult / EnquiryResult / SettleResult.
 */
interface OctopusReader {

    /** Connect to the hardware. Returns success or error. */
    suspend fun connect(port: String): Result<Unit>

    /** Disconnect / release resources. */
    fun disconnect()

    /** Request to abort the current card operation. */
    fun requestCancel()

    // ── Card operations ─────────────────────────────────────

    /**
     * Perform an Octopus card deduction.
     * @param amountDimes amount in 1/10 HKD (dimes)
     * @param receiptNumber receipt / order number for the transaction record
     */
    suspend fun deduct(amountDimes: Int, receiptNumber: String): DeductResult

    /**
     * Perform an Octopus card enquiry (read balance + recent transactions).
     * @param receiptNumber receipt number
     */
    suspend fun enquiry(receiptNumber: String): EnquiryResult

    /**
     * Perform daily settlement.
     */
    suspend fun settle(): SettleResult

    // ── Configuration ───────────────────────────────────────

    /** Read current system parameters. */
    suspend fun getConfig(): Result<Map<String, String>>

    /** Write system parameters (key-value). */
    suspend fun setConfig(fields: Map<String, Any?>): Result<Unit>

    /** Trigger firmware / system upgrade. */
    suspend fun systemUpgrade(): Result<String>

    // ── Display ─────────────────────────────────────────────

    /** Show the image identified by resId. */
    suspend fun displayImage(resId: String): Result<Unit>
}
