package com.dalsalia.hardware.octopus

import android.content.Context
import android.os.Build

/**
 * Factory that picks the right OctopusReader implementation based on
 * the port and the device CPU ABI.
 */
object OctopusReaderFactory {
    /**
     * Mock is checked first and ignores case, so "MOCK" returns the mock reader on any ABI.
     */
    fun create(context: Context, port: String): OctopusReader {
        // Mock mode selected by port
        if (port.equals("mock", ignoreCase = true)) {
            return MockOctopusReader()
        }
        // x86 devices
        if (isX86()) return SerialOctopusReader(port)
        // Other ABIs
        return RealOctopusReader(context.applicationContext, port)
    }

    /**
     * This matches both "x86" and "x86_64" among all supported ABIs, not just the primary one.
     */
    private fun isX86(): Boolean = Build.SUPPORTED_ABIS.any {
        it.startsWith("x86")
    }
}
