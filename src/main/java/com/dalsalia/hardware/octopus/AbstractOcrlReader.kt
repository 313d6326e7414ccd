/*
 * Runs the Octopus reader's OCRL commands as JSON text over an abstract request/response exchange
 * and turns the replies into result objects. Deduct, enquiry and settlement each send
 * trans.request to get a transaction id, then repeat trans.perform with that id until the reader
 * answers ok or fail. The three flows share one cancel flag, and the polling loops read it before
 * each exchange. Config, upgrade and image display are single exchanges. Every reply passes
 * through the same Gson parser, which yields untyped maps that the callers read by key with safe
 * casts and defaults.
 */
package com.dalsalia.hardware.octopus

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Transport-agnostic OCRL command logic for an Octopus reader.
 *
 * Command building, JSON parsing, the two-step trans.request / trans.perform exchange,
 * the processing-loop cancel rule, settlement, config and maintenance live here.
 * Subclasses only supply the transport through [cmdExchange].
 *
 * Blocking calls run on Dispatchers.IO; [requestCancel] sets [cancelRequested], which stops a
 * polling trans.perform loop and issues trans.cancel for the pending transaction.
 */
abstract class AbstractOcrlReader : OctopusReader {

    companion object {
        private const val TAG = "AbstractOcrlReader"
    }

    /**
     * Deduct, enquiry and settle clear this flag when they start, so a cancel requested before a
     * flow starts is lost. Config and maintenance calls never read or reset it. A cancel that
     * arrives during a blocking cmdExchange only takes effect after that exchange returns.
     */
    protected val cancelRequested = AtomicBoolean(false)
    override fun requestCancel() = cancelRequested.set(true)

    /**
     * With LONG_OR_DOUBLE, integral JSON numbers become Long and others become Double, so both
     * pass the `as? Number` casts below. Calling toInt on a Double drops the fraction, for example
     * 12.7 becomes 12.
     */
    protected val gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()

    // ── Implemented by each transport ──
    /** One request/response exchange with the reader; returns null when there is no response. */
    protected abstract fun cmdExchange(req: String): String?

    override suspend fun deduct(amountDimes: Int, receiptNumber: String): DeductResult = withContext(Dispatchers.IO) {
        cancelRequested.set(false)
        try {
            // A null id covers four cases: no reply, unparseable JSON, a fail result, or a missing
            // or non-string transactionId. All of them give the same error.
            val txId = transRequest(amountDimes, receiptNumber) ?: return@withContext DeductResult.Error("Failed to create transaction")
            performDeduct(txId, amountDimes)
        } catch (e: Throwable) {
            Log.e(TAG, "deduct failed: ${e.message}")
            DeductResult.Error("Reader error")
        }
    }

    // ── Deduct flow ──

    /** Requests a deduct transaction. Returns transaction_id or null on failure. */
    protected fun transRequest(amountDimes: Int, receiptNumber: String): String? {
        val json = JSONObject().apply {
            put("command", "trans.request")
            put("transactionData", JSONObject().apply {
                put("type", "deduct")
                put("transactionValue", amountDimes)
                put("receiptNumber", receiptNumber)
            })
        }.toString()
        // The check only rejects an explicit "fail". A reply with no result key but with a string
        // transactionId still counts as success.
        val resp = cmdExchange(json) ?: return null
        val data = parseJson(resp) ?: return null
        if (data["result"] == "fail") return null
        // A numeric id would parse as Long, fail this cast, and be treated like a failed request.
        return data["transactionId"] as? String
    }

    /** Performs the deduct. Polls until ok/fail. Returns DeductResult. */
    protected fun performDeduct(txId: String, amountDimes: Int): DeductResult {
        // The command is built once and resent unchanged on every poll.
        val cmd = JSONObject().apply {
            put("command", "trans.perform")
            put("transactionId", txId)
        }.toString()

        // The loop has no delay and no iteration cap, so each cmdExchange call paces it. It ends
        // only on ok, fail, a missing or invalid reply, an unknown result, or a cancel.
        while (true) {
            // This check runs before every exchange, so at most one trans.perform is sent after
            // cancel is requested.
            if (cancelRequested.get()) {
                transCancel(txId)   // mid-poll cancel issues trans.cancel
                return DeductResult.Cancelled
            }

            // Returning here on a missing reply sends no trans.cancel, so the reader may still
            // hold the transaction.
            val resp = cmdExchange(cmd) ?: return DeductResult.Error("No response")
            val data = parseJson(resp) ?: return DeductResult.Error("Invalid response")

            // A missing or non-string result falls through to the else branch and yields an Error.
            when (data["result"] as? String) {
                "processing" -> continue
                "fail" -> {
                    // Only a JSON boolean true turns on retry. A string "true" or a missing key
                    // gives false.
                    val retry = data["retry"] as? Boolean ?: false
                    // This can be null when the reply has no errorMessage list.
                    val yuan = data.octopusError()
                    return DeductResult.Fail(yuan, retry)
                }
                "ok" -> {
                    // If transactionData is missing, every field below falls back to its default.
                    // remainingValue and lastAddValueType stay null rather than 0, so an absent
                    // balance can be told apart from a zero one.
                    val txn = data["transactionData"] as? Map<*, *>
                    // transactionId falls back to the id that was polled, and transactionValue
                    // falls back to the requested amountDimes. So a bare {"result":"ok"} for 50
                    // gives cardId 0 and transactionValue 50.
                    return DeductResult.Success(
                        transactionId = data["transactionId"] as? String ?: txId,
                        cardId = (txn?.get("cardId") as? Number)?.toInt() ?: 0,
                        remainingValue = (txn?.get("remainingValue") as? Number)?.toInt(),
                        transactionValue = (txn?.get("transactionValue") as? Number)?.toInt() ?: amountDimes,
                        date = txn?.get("date") as? String ?: "",
                        time = txn?.get("time") as? String ?: "",
                        deviceId = txn?.get("deviceId") as? String ?: "",
                        lastAddValueType = (txn?.get("lastAddValueType") as? Number)?.toInt(),
                        lastAddValueDate = txn?.get("lastAddValueDate") as? String ?: "",
                        schemeNames = (txn?.get("schemeName") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                        discountAmount = (txn?.get("discountAmount") as? Number)?.toInt(),
                        printData = (data["printData"] as? List<*>)?.mapNotNull { line ->
                            val l = line as? Map<*, *> ?: return@mapNotNull null
                            // values is positional: English content and extra, then local content
                            // and extra. Missing positions become "". A row that is not an object
                            // is dropped.
                            @Suppress("UNCHECKED_CAST")
                            val values = l["values"] as? List<Any?> ?: emptyList()
                            // A row with no type is treated as "line", and a missing format
                            // becomes 0. For example, values ["Total","5.0"] gives contentEn
                            // "Total", extraEn "5.0" and empty local fields.
                            OctopusPrintRow(
                                type = l["type"] as? String ?: "line",
                                format = (l["format"] as? Number)?.toInt() ?: 0,
                                contentEn = values.getOrNull(0) as? String ?: "",
                                extraEn = values.getOrNull(1) as? String ?: "",
                                contentLocal = values.getOrNull(2) as? String ?: "",
                                extraLocal = values.getOrNull(3) as? String ?: "",
                            )
                        } ?: emptyList(),
                    )
                }
                else -> return DeductResult.Error("Unexpected result: ${data["result"]}")
            }
        }
    }

    /** Sends trans.cancel for a pending transaction_id. Errors are logged and ignored. */
    private fun transCancel(txId: String) {
        // The reply to trans.cancel is never checked, and Exception is caught here rather than
        // Throwable. The callers return Cancelled whatever the reader answers.
        try {
            cmdExchange(JSONObject().apply { put("command", "trans.cancel"); put("transactionId", txId) }.toString())
        } catch (e: Exception) {
            Log.e(TAG, "transCancel threw: ${e.message}")
        }
    }

    // ── Enquiry flow ──

    override suspend fun enquiry(receiptNumber: String): EnquiryResult = withContext(Dispatchers.IO) {
        // This clears any earlier cancel so the new enquiry is not stopped at once.
        cancelRequested.set(false)
        try {
            val txId = enquiryRequest(receiptNumber) ?: return@withContext EnquiryResult.Error("Failed to create enquiry")
            performEnquiry(txId)
        } catch (e: Throwable) {
            Log.e(TAG, "enquiry failed: ${e.message}")
            EnquiryResult.Error("Reader error")
        }
    }

    /**
     * Same shape as transRequest, but with type card.enquiry and no transactionValue. A null
     * return means no reply, bad JSON, a fail result, or no string id.
     */
    protected fun enquiryRequest(receiptNumber: String): String? {
        val json = JSONObject().apply {
            put("command", "trans.request")
            put("transactionData", JSONObject().apply {
                put("type", "card.enquiry")
                put("receiptNumber", receiptNumber)
            })
            // recordCount goes at the top level of the command, not inside transactionData. The
            // reply's logs are also cut to 4 below.
            put("recordCount", 4)
        }.toString()
        val resp = cmdExchange(json) ?: return null
        val data = parseJson(resp) ?: return null
        if (data["result"] == "fail") return null
        return data["transactionId"] as? String
    }

    /**
     * Same polling and cancel rules as performDeduct. A fail here carries only the error text,
     * with no retry flag.
     */
    protected fun performEnquiry(txId: String): EnquiryResult {
        val cmd = JSONObject().apply {
            put("command", "trans.perform")
            put("transactionId", txId)
        }.toString()

        while (true) {
            if (cancelRequested.get()) {
                transCancel(txId)   // trans.cancel on cancel
                return EnquiryResult.Cancelled
            }

            val resp = cmdExchange(cmd) ?: return EnquiryResult.Error("No response")
            val data = parseJson(resp) ?: return EnquiryResult.Error("Invalid response")

            when (data["result"] as? String) {
                "processing" -> continue
                "fail" -> {
                    val yuan = data.octopusError()
                    return EnquiryResult.Fail(yuan)
                }
                "ok" -> {
                    // When transactionData is absent, cardId becomes 0 and remainingValue stays
                    // null.
                    val txn = data["transactionData"] as? Map<*, *>
                    // transaction logs may be absent; the key may be camelCase or snake_case
                    @Suppress("UNCHECKED_CAST")
                    val rawLogs = (data["transactionLogs"] as? List<Map<*, *>>)
                        ?: (data["transaction_logs"] as? List<Map<*, *>>)
                        ?: emptyList()
                    // take(4) runs before mapNotNull, so entries that lack a numeric amount shrink
                    // the list instead of letting later entries in. For example, five logs where
                    // the second has no amount give three transactions.
                    return EnquiryResult.Success(
                        cardId = (txn?.get("cardId") as? Number)?.toInt() ?: 0,
                        remainingValue = (txn?.get("remainingValue") as? Number)?.toInt(),
                        transactions = rawLogs.take(4).mapNotNull { m ->
                            OctopusTransaction(
                                date = m["date"] as? String ?: "",
                                time = m["time"] as? String ?: "",
                                amount = (m["amount"] as? Number)?.toInt() ?: return@mapNotNull null,
                                machineId = m["machineId"] as? String ?: m["machine_id"] as? String ?: "",
                            )
                        },
                    )
                }
                else -> return EnquiryResult.Error("Unexpected result: ${data["result"]}")
            }
        }
    }

    // ── Settlement ──

    override suspend fun settle(): SettleResult = withContext(Dispatchers.IO) {
        // Settlement resets the cancel flag like the other polled flows.
        cancelRequested.set(false)
        try {
            val txId = settleRequest() ?: return@withContext SettleResult.Error("Failed to create settlement")
            performSettle(txId)
        } catch (e: Throwable) {
            Log.e(TAG, "settle failed: ${e.message}")
            SettleResult.Error("Reader error")
        }
    }

    /**
     * The request has no receipt or amount, so it is a fixed JSON literal. Its reply is checked by
     * the same rules as transRequest.
     */
    protected fun settleRequest(): String? {
        val json = """{"command":"trans.request","transactionData":{"type":"settle"}}"""
        val resp = cmdExchange(json) ?: return null
        val data = parseJson(resp) ?: return null
        if (data["result"] == "fail") return null
        return data["transactionId"] as? String
    }

    /**
     * Same polling loop again. Unlike the other two flows, a fail result here keeps no other
     * fields.
     */
    protected fun performSettle(txId: String): SettleResult {
        val cmd = JSONObject().apply {
            put("command", "trans.perform")
            put("transactionId", txId)
        }.toString()

        while (true) {
            if (cancelRequested.get()) {
                transCancel(txId)   // trans.cancel on cancel
                return SettleResult.Cancelled
            }

            val resp = cmdExchange(cmd) ?: return SettleResult.Error("No response")
            val data = parseJson(resp) ?: return SettleResult.Error("Invalid response")

            when (data["result"] as? String) {
                "processing" -> continue
                "fail" -> return SettleResult.Fail(data.octopusError())
                "ok" -> {
                    // The settlement fields are looked up under settlementData, then
                    // settlement_data, then transactionData. The first key that holds an object
                    // wins, and if none does, every field takes its default.
                    val sd = (data["settlementData"] as? Map<*, *>)
                        ?: (data["settlement_data"] as? Map<*, *>)
                        ?: (data["transactionData"] as? Map<*, *>)
                    // This returns the first listed key whose value is a string. A date sent as a
                    // number is skipped and gives "".
                    fun str(vararg k: String): String { for (key in k) (sd?.get(key) as? String)?.let { return it }; return "" }
                    // A missing count or total becomes 0, so an absent value cannot be told apart
                    // from a real zero. For example, {"deduct_count":3} with no deductCount key
                    // gives deductCount 3.
                    fun num(vararg k: String): Int { for (key in k) (sd?.get(key) as? Number)?.let { return it.toInt() }; return 0 }
                    return SettleResult.Success(
                        date = str("date"),
                        time = str("time"),
                        deductCount = num("deductCount", "deduct_count"),
                        deductTotal = num("deductTotal", "deduct_total"),
                        addValueCount = num("addValueCount", "add_value_count"),
                        addValueTotal = num("addValueTotal", "add_value_total"),
                        xfilename = str("xfilename", "xFilename", "fileName"),
                    )
                }
                else -> return SettleResult.Error("Unexpected result: ${data["result"]}")
            }
        }
    }

    // ── Config ──

    override suspend fun getConfig(): Result<Map<String, String>> = withContext(Dispatchers.IO) {
        // This is a single exchange with no polling, and it does not read the cancel flag.
        try {
            val resp = cmdExchange("""{"command":"config.get"}""") ?: return@withContext Result.failure(Exception("No response"))
            val data = parseJson(resp) ?: return@withContext Result.failure(Exception("Invalid response"))
            // Only an explicit "fail" is rejected. A reply with any other result, or with none, is
            // returned as config.
            if (data["result"] == "fail") return@withContext Result.failure(Exception(data.octopusError() ?: "Get config failed"))
            val result = mutableMapOf<String, String>()
            // Every top-level key is copied, including result itself. Numbers are stringified as
            // Long or Double, so 5 gives "5" and 1.5 gives "1.5". Nested maps and lists use their
            // toString form, and null becomes "".
            data.forEach { (k, v) -> if (k != null) result[k.toString()] = v?.toString() ?: "" }
            Result.success(result)
        } catch (e: Throwable) {
            Log.e(TAG, "getConfig failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Unlike getConfig, this one counts only an explicit "ok" as success.
     */
    override suspend fun setConfig(fields: Map<String, Any?>): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("command", "config.set")
                // Fields sit at the top level beside command, so a field named "command" would
                // replace it. JSONObject.put with a null value removes the key, so null fields are
                // left out.
                fields.forEach { (k, v) -> put(k, v) }
            }.toString()
            val resp = cmdExchange(json) ?: return@withContext Result.failure(Exception("No response"))
            val data = parseJson(resp) ?: return@withContext Result.failure(Exception("Invalid response"))
            if (data["result"] == "ok") Result.success(Unit)
            else Result.failure(Exception(data.octopusError() ?: "Set config failed"))
        } catch (e: Throwable) {
            Log.e(TAG, "setConfig failed: ${e.message}")
            Result.failure(e)
        }
    }

    // ── Maintenance ──

    override suspend fun systemUpgrade(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val resp = cmdExchange("""{"command":"system.upgrade"}""") ?: return@withContext Result.failure(Exception("No response"))
            val data = parseJson(resp) ?: return@withContext Result.failure(Exception("Invalid response"))
            // On success this returns the reply's upgrade string, or "" when it is absent or not a
            // string.
            if (data["result"] == "ok") Result.success(data["upgrade"] as? String ?: "")
            else Result.failure(Exception(data.octopusError() ?: "Upgrade failed"))
        } catch (e: Throwable) {
            Log.e(TAG, "systemUpgrade failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * The resource id is sent as a string. Only an explicit "ok" counts as success.
     */
    override suspend fun displayImage(resId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("command", "display.img")
                put("resId", resId)
            }.toString()
            val resp = cmdExchange(json) ?: return@withContext Result.failure(Exception("No response"))
            val data = parseJson(resp) ?: return@withContext Result.failure(Exception("Invalid response"))
            if (data["result"] == "ok") Result.success(Unit)
            else Result.failure(Exception(data.octopusError() ?: "Display image failed"))
        } catch (e: Throwable) {
            Log.e(TAG, "displayImage failed: ${e.message}")
            Result.failure(e)
        }
    }

    // ── Helpers ──

    protected fun parseJson(json: String): Map<*, *>? = runCatching {
        // Malformed JSON, or a top-level value that is not an object, makes fromJson throw, and
        // runCatching then returns null. Callers treat that null as an invalid reply.
        gson.fromJson(json, Map::class.java) as? Map<*, *>
    }.getOrNull()

    /** Extracts the first OCRL error string from a response Map, or null if absent. */
    protected fun Map<*, *>.octopusError(): String? =
        (this["errorMessage"] as? List<*>)?.firstOrNull()?.toString()
}
