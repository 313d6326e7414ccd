package com.dalsalia

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The spring board and the QR reader at /dev/ttyS2: the tests run in the private mount namespace of
 * tools/serial-namespace.sh, where the serial devices' stand-in binds its pseudo-terminal there.
 */
class SerialDevicesTest : KioskHarness() {
    private var devices: Process? = null
    private val printed = CopyOnWriteArrayList<String>()

    private fun startDevices() {
        val process = ProcessBuilder("python3", "stubs/serial/serial_devices.py").redirectErrorStream(true).start()
        devices = process
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { printed += it } }
        waitUntil { printed.any { it.startsWith("ready") } }
    }

    private fun scanCode(code: String) {
        devices!!.outputStream.apply { write("$code\n".toByteArray()); flush() }
    }

    @After
    fun stopDevices() {
        devices?.apply { outputStream.close(); waitFor() }
    }

    @Test
    fun theSpringBoardTurnsASlotOrTimesOutAndTheQrReaderShowsAndClearsEachCode() {
        launch()
        bind()
        enterMaintenance()

        // No board answers yet.
        clickAll("Main menu", "Spring board", "Turn springs", "1")
        assertTrue(screen.waitFor("Turn failed (6, 1): Timeout"))
        clickAll("Close")

        startDevices()
        // The menu opens again on the section last used.
        clickAll("Main menu", "Turn springs", "1")
        waitUntil { printed.any { it.contains("row 6, column 1: done") } }
        screen.advance(500)
        assertFalse(screen.lines().any { it.contains("Turn failed") })
        clickAll("Close")

        clickAll("Main menu", "QR code", "Read QR code")
        assertTrue(screen.waitFor("Scan a QR code"))
        scanCode("ABC123")
        assertTrue(screen.waitFor("ABC123"))
        clickAll("Clear")
        scanCode("XYZ789")
        assertTrue(screen.waitFor("XYZ789"))
        assertFalse(screen.lines().any { it.contains("ABC123") })

        // A reopened reader gets the first code.
        clickAll("Close", "Main menu", "Read QR code")
        assertTrue(screen.waitFor("Scan a QR code"))
        scanCode("FIRST1")
        assertTrue(screen.waitFor("FIRST1"))
    }
}
