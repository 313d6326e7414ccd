/*
 * Generates and checks six-digit time-based codes for each store. A 20-byte key is derived from
 * the store id with SHA-256, and the clock gives a 30-second step counter. generateHotp combines
 * the key and counter with HMAC-SHA1 and dynamic truncation. verifyCode accepts a code that
 * matches the previous, current or next step.
 */
package com.dalsalia.utils

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object TotpGenerator {
    private const val PERIOD_SECONDS = 30L
    private const val DIGITS = 6

    /**
     * Derive a deterministic TOTP secret from the store's hid.
     */
    fun generateSecret(storeHID: String): ByteArray {
        val input = "GATEPASS-TOTP-$storeHID"
        val digest = MessageDigest.getInstance("SHA-256")
        // Keeps only the first 20 of the 32 digest bytes.
        return digest.digest(input.toByteArray()).copyOf(20)
    }

    /**
     * Generate the current TOTP code for a store.
     */
    fun generateCode(storeHID: String): String {
        val secret = generateSecret(storeHID)
        // Integer division: for example, 95,000 ms gives 95 s, which gives counter 3, and every
        // time from 90 to 119 s maps to 3.
        val counter = System.currentTimeMillis() / 1000 / PERIOD_SECONDS
        return generateHotp(secret, counter)
    }

    /**
     * Verify a TOTP code, allowing 1 period window in each direction.
     */
    fun verifyCode(storeHID: String, code: String): Boolean {
        // A code that is not exactly six characters is rejected before any HMAC work is done.
        if (code.length != DIGITS) return false
        val secret = generateSecret(storeHID)
        val currentCounter = System.currentTimeMillis() / 1000 / PERIOD_SECONDS

        for (offset in -1L..1L) {
            val counter = currentCounter + offset
            val expected = generateHotp(secret, counter)
            if (code == expected) return true
        }
        return false
    }

    private fun generateHotp(secret: ByteArray, counter: Long): String {
        // ByteBuffer writes the counter as eight big-endian bytes.
        val buffer = ByteBuffer.allocate(8).putLong(counter)
        val counterBytes = buffer.array()

        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret, "HmacSHA1"))
        val hash = mac.doFinal(counterBytes)

        // The low four bits of the last byte give an offset from 0 to 15, so offset+3 stays inside
        // the 20-byte hash.
        val offset = hash[hash.size - 1].toInt() and 0x0F
        // Masking the first byte with 0x7F clears the sign bit, so the result is non-negative.
        val code = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)

        // Keeps the last six decimal digits, and padStart restores leading zeros; for example,
        // 4521 becomes "004521".
        val otp = code % 1000000
        return otp.toString().padStart(DIGITS, '0')
    }
}
