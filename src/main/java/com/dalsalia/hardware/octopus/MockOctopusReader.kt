/*
 * Implements OctopusReader without hardware: each call logs and returns a fixed successful result,
 * and most calls first suspend with a delay to mimic device latency. No state is kept between
 * calls, so connect, disconnect and requestCancel do not affect later results, and any call order
 * works. deduct derives the remaining value from a fixed balance of 5000 dimes, while enquiry
 * always reports that same 5000. Transaction ids and settlement file names embed the current epoch
 * millis.
 */
package com.dalsalia.hardware.octopus

import android.util.Log
import kotlinx.coroutines.delay

private const val TAG = "MockOctopusReader"

/**
 * Mock Octopus reader: simulates a successful card tap.
 * Selected when port is "mock".
 */
class MockOctopusReader : OctopusReader {
    /**
     * Succeeds for any port string, including an empty one.
     */
    override suspend fun connect(port: String): Result<Unit> {
        Log.i(TAG, "connect($port) [mock]")
        return Result.success(Unit)
    }

    override fun disconnect() {
        Log.i(TAG, "disconnect [mock]")
    }

    /**
     * Only logs; a pending deduct or enquiry still waits out its delay unless its coroutine is
     * cancelled.
     */
    override fun requestCancel() {
        Log.i(TAG, "requestCancel [mock]")
    }

    override suspend fun deduct(amountDimes: Int, receiptNumber: String): DeductResult {
        Log.i(TAG, "deduct(amountDimes=$amountDimes, receipt=$receiptNumber) [mock] — simulating tap…")
        // delay suspends without blocking a thread and throws CancellationException if the
        // caller's coroutine is cancelled.
        delay(1200)
        val txId = "MOCK-${System.currentTimeMillis()}"
        // Example: amountDimes 109 leaves 4891, and 6000 is clamped to 0 rather than going
        // negative.
        val stored = maxOf(0, 5000 - amountDimes)
        Log.i(TAG, "deduct success txId=$txId remaining=$stored [mock]")
        // transactionValue echoes the requested amount, and printData holds two rows.
        return DeductResult.Success(
            transactionId = txId,
            cardId = 1234567890,
            remainingValue = stored,
            transactionValue = amountDimes,
            date = "2026/05/12",
            time = "14:30:00",
            deviceId = "MOCK-001",
            lastAddValueType = 1,
            lastAddValueDate = "2026/05/01",
            schemeNames = listOf("Loyalty Discount", "\u5FE0\u5BA2\u4F18\u60E0"),
            discountAmount = null,
            printData = listOf(
                OctopusPrintRow("line", 1, "Acme Vending", "", "Acme \u81EA\u52A8\u552E\u8D27", ""),
                OctopusPrintRow("l.r", 0, "Thank you", "www.shop.example", "\u8C22\u8C22\u60E0\u987E", "www.shop.example")
            )
        )
    }

    override suspend fun getConfig(): Result<Map<String, String>> {
        Log.i(TAG, "getConfig [mock]")
        delay(500)
        return Result.success(mapOf(
            "deviceId" to "MOCK-001",
            "wifi" to "on",
            "ssid" to "MockWifi",
            "ssidPin" to "********",
            "locationId" to "MOCK-LOC",
            "tatNumber" to "MOCK-TAT",
            "firmwareVersion" to "1.0.0-mock"
        ))
    }

    /**
     * The fields are only logged, so a later getConfig still returns the same fixed map.
     */
    override suspend fun setConfig(fields: Map<String, Any?>): Result<Unit> {
        Log.i(TAG, "setConfig($fields) [mock]")
        delay(500)
        return Result.success(Unit)
    }

    override suspend fun systemUpgrade(): Result<String> {
        Log.i(TAG, "systemUpgrade [mock]")
        delay(1500)
        return Result.success("up-to-date")
    }

    override suspend fun displayImage(resId: String): Result<Unit> {
        Log.i(TAG, "displayImage($resId) [mock]")
        delay(200)
        return Result.success(Unit)
    }

    /**
     * The counts and totals are constant and do not reflect deducts made on this instance.
     */
    override suspend fun settle(): SettleResult {
        Log.i(TAG, "settle [mock] — simulating daily settlement…")
        delay(1500)
        return SettleResult.Success(
            date = "2026/05/12",
            time = "00:10:00",
            deductCount = 42,
            deductTotal = 4580,
            addValueCount = 0,
            addValueTotal = 0,
            xfilename = "MOCK-XFILE-${System.currentTimeMillis()}.dat"
        )
    }

    /**
     * receiptNumber is only accepted, and history amounts are negative values.
     */
    override suspend fun enquiry(receiptNumber: String): EnquiryResult {
        Log.i(TAG, "enquiry [mock] — simulating tap…")
        delay(1200)
        return EnquiryResult.Success(
            cardId = 1234567890,
            remainingValue = 5000,
            transactions = listOf(
                OctopusTransaction("2026/05/01", "10:00:00", -109, "MOCK-DEVICE"),
                OctopusTransaction("2026/04/30", "15:30:00", -200, "MOCK-DEVICE")
            )
        )
    }
}
