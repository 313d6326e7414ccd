package com.dalsalia

import androidx.test.core.app.ApplicationProvider
import com.dalsalia.utils.LocalStorage
import com.zenretra.face.system.ESSystem
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.net.InetAddress

/**
 * The kiosk from its start: MainActivity with the real Application, the backend answered by
 * [backend] and the LAN gate controller by [gate] (on BuildConfig.GATE_PORT). Compose keeps
 * process-wide state that a second activity test in one JVM trips over, so each job test is a
 * class of its own (surefire forks a JVM per class).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class KioskHarness {
    protected val storage = LocalStorage(ApplicationProvider.getApplicationContext())
    protected val backend = MockWebServer()
    private val gate = MockWebServer()
    protected val screen = ScreenDriver()
    protected var activity: ActivityController<MainActivity>? = null

    /** How the backend answers send-code, sign-in and the status polls of a parcel scan. */
    protected var sendCodeReply = """{"Success":true,"Message":"","CanRetryAt":"2026-12-16T10:00:30Z","Channel":"whatsapp","WhatsAppUnavailable":false,"VoiceCallLanguage":"zh"}"""
    private val scanStatusReply = """{"Success":true,"Status":"completed","Result":"Shelf 3","Message":""}"""

    @Before
    fun start() {
        actAsKioskBoard("127.0.0.2")
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                return MockResponse().setBody(
                    when (request.path!!.removePrefix("/api/frontend/")) {
                        "stores/123456" -> """{"Success":true,"Message":"","Store":{"Id":"S001","Names":{"Sc":"示范店","Tc":"示範店","En":"Demo Store"},"ServicePhone":"21234567","PageTimeout":60}}"""
                        "stores/S001/vending/groups" -> """{"Success":true,"Groups":[]}"""
                        "stores/S001/stations" -> """{"Success":true,"Stations":[{"Id":2,"StoreId":1,"Names":{"En":"Counter"},"Code":"C","Enabled":true}]}"""
                        "stores/S001/send-code" -> sendCodeReply
                        "stores/S001/sign-in" ->
                            if (body.contains("\"Code\":\"4321\"") || body.contains("98765432")) """{"Success":true,"Message":"","Token":"tok"}"""
                            else """{"Success":false,"Message":"Invalid verification code","Token":""}"""
                        "stores/S001/open-gate" -> """{"Success":true,"Message":"","CloseAfterSeconds":null}"""
                        "stores/S001/stations/2/scan" -> """{"Success":true,"RecordId":9}"""
                        "stores/S001/stations/2/scan/9" -> scanStatusReply
                        else -> """{"Success":false}"""
                    }
                )
            }
        }
        backend.start(InetAddress.getByName("127.0.0.1"), 0)
        gate.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"operator":"GetSysParam","info":{"Name":"Gate","DeviceID":7,"Version":"1","BuildTime":"x"}}""")
        }
        gate.start(InetAddress.getByName("127.0.0.1"), BuildConfig.GATE_PORT)
        runBlocking { storage.saveBaseUrl(backend.url("/api/frontend/").toString()) }
    }

    @After
    fun stop() {
        activity?.pause()?.stop()?.destroy()
        backend.shutdown()
        gate.shutdown()
    }

    protected fun launch() {
        activity?.pause()?.stop()?.destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.advance(500)
    }

    protected fun clickAll(vararg texts: String) = texts.forEach { assertTrue(it, screen.click(it)); screen.advance(200) }

    protected fun bind() {
        assertTrue(screen.waitFor("Enter the bind code"))
        screen.type("123456")
        clickAll("Confirm")
        assertTrue(screen.waitFor("Mode gate"))
    }

    protected fun toPhoneInput() {
        launch()
        bind()
        clickAll("Mode gate")
        assertTrue(screen.waitFor("Enter your phone number"))
    }

    protected fun relay() = ESSystem.instance().GPIO.getValue(163)
}
