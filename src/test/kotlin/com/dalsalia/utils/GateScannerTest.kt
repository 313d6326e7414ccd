package com.dalsalia.utils

import android.content.Context
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.dalsalia.R
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class GateScannerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val gate = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/sysparam") {
                    MockResponse().setBody("""{"operator":"GetSysParam","info":{"Name":"Gate","DeviceID":7,"Version":"1","BuildTime":"x"}}""")
                } else MockResponse().setResponseCode(404)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    /**
     * The scanner is given the mock gate's port, which is picked at random, so its probes reach
     * this server.
     */
    private val scanner = GateScanner(context, gate.port)

    @After
    fun stop() = gate.shutdown()

    private fun setWifiAddress(address: String) {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(address))
        shadowOf(wifi).setConnectionInfo(info)
    }

    @Test
    fun savedGateAnsweringWithItsDeviceIdIsFoundWithoutScanning() = runBlocking {
        val statuses = mutableListOf<GateScanStatus>()
        val result = scanner.scanForGate("127.0.0.1", 7) { statuses += it }
        assertEquals(GateScanResult.Found(GateInfo("127.0.0.1", 7)), result)
        // A match at the saved address reports only Checking, with no Scanning progress.
        assertEquals(listOf(GateScanStatus.Checking), statuses)
    }

    @Test
    fun otherDeviceAtSavedAddressLeadsToScanningTheSubnet() = runBlocking {
        setWifiAddress("127.0.0.9")
        // Statuses may arrive from more than one thread during a scan, so a concurrent queue
        // collects them.
        val statuses = java.util.concurrent.ConcurrentLinkedQueue<GateScanStatus>()
        val result = scanner.scanForGate("127.0.0.1", 8) { statuses += it }
        // The gate at 127.0.0.1 has DeviceID 7, not the saved 8, so none matches.
        assertEquals(GateScanResult.NotFound, result)
        // The scan reported progress up to 254 of 254 addresses.
        assertTrue(GateScanStatus.Scanning(254, 254) in statuses)

        // With no saved id, any gate that answers is accepted, so the same gate now matches.
        val any = scanner.scanForGate(null, null) {}
        assertEquals(GateScanResult.Found(GateInfo("127.0.0.1", 7)), any)
    }

    @Test
    fun noOwnAddressIsAnError() = runBlocking {
        // No Wi-Fi address is set in this test, so there is no subnet to scan.
        val result = scanner.scanForGate(null, null) {}
        assertTrue(result is GateScanResult.Error)
        assertEquals(R.string.error_cannot_get_local_ip, (result as GateScanResult.Error).messageResId)
    }
}
