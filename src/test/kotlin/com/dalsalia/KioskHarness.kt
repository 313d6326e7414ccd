package com.dalsalia

import androidx.test.core.app.ApplicationProvider
import com.dalsalia.utils.LocalStorage
import com.dalsalia.utils.TotpGenerator
import com.zenretra.face.system.ESSystem
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocketListener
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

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
    protected val gate = MockWebServer()
    protected val screen = ScreenDriver()
    protected var activity: ActivityController<MainActivity>? = null

    /** How the backend answers send-code, sign-in and the status polls of a parcel scan. */
    protected var sendCodeReply = """{"Success":true,"Message":"","CanRetryAt":"2026-12-16T10:00:30Z","Channel":"whatsapp","WhatsAppUnavailable":false,"VoiceCallLanguage":"zh"}"""
    protected var storeReply = """{"Success":true,"Message":"","Store":{"Id":"S001","Names":{"Sc":"示范店","Tc":"示範店","En":"Demo Store"},"ServicePhone":"21234567","PageTimeout":60}}"""
    protected var groupsReply = """{"Success":true,"Groups":[]}"""
    /** Group 10's products at a 90 % member rate: water (stock 5), lemon tea (stock 2), coffee (out of stock). */
    protected var productsReply = """{"Success":true,"DefaultPointsPer10Cents":1,"Group":{"Id":10,"Names":{"En":"Drinks"},"OctopusPort":"/dev/ttyS0","MemberDiscountRate":90},"Products":[""" +
        """{"Id":101,"ProductId":1,"VendingMachineId":1,"ImageUrl":"","Names":{"En":"Water"},"Price":"8.00","MemberPrice":"7.20","Stock":5,"PointsCost":80,"SortOrder":1,"Enabled":true},""" +
        """{"Id":102,"ProductId":2,"VendingMachineId":1,"ImageUrl":"","Names":{"En":"Lemon tea"},"Price":"12.50","MemberPrice":"11.25","Stock":2,"PointsCost":125,"SortOrder":2,"Enabled":true},""" +
        """{"Id":103,"ProductId":3,"VendingMachineId":2,"ImageUrl":"","Names":{"En":"Coffee"},"Price":"15.00","MemberPrice":"13.50","Stock":0,"PointsCost":150,"SortOrder":3,"Enabled":true}]}"""
    /** A test's own answer for a path (after /api/frontend/) and body; null leaves it to the answers below. */
    protected var answer: (String, String) -> String? = { _, _ -> null }
    /** The kiosk's websocket, when a test plays the server's side of it. */
    protected var socket: WebSocketListener? = null
    /** Each request the backend got: its path, a space, its body. */
    protected val requests = CopyOnWriteArrayList<String>()
    protected fun bodiesOf(path: String) = requests.filter { it.startsWith("/api/frontend/$path ") }.map { it.substringAfter(' ') }
    private val channelOptionsReply = """{"Channels":[{"Channel":"whatsapp","Name":{"En":"WhatsApp"}},{"Channel":"voice","Name":{"En":"Voice call"}}],"DefaultChannel":"whatsapp","LastChannel":"whatsapp"}"""
    private val scanStatusReply = """{"Success":true,"Status":"completed","Result":"Shelf 3","Message":""}"""

    @Before
    fun start() {
        actAsKioskBoard("127.0.0.2")
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                requests += "${request.path} $body"
                socket?.takeIf { request.path!!.endsWith("stores/S001/ws") }?.let { return MockResponse().withWebSocketUpgrade(it) }
                answer(request.path!!.removePrefix("/api/frontend/"), body)?.let { return MockResponse().setBody(it) }
                return MockResponse().setBody(
                    when (request.path!!.removePrefix("/api/frontend/")) {
                        "stores/123456" -> storeReply
                        "stores/S001/vending/groups" -> groupsReply
                        "stores/S001/vending/groups/10/products" -> productsReply
                        "stores/S001/device-records" -> """{"Success":true}"""
                        "latest-version" -> """{"Url":"${backend.url("/files/kiosk.apk")}","Version":"1.0.1"}"""
                        "/files/kiosk.apk" -> "PK apk bytes"
                        "stores/S001/stations" -> """{"Success":true,"Stations":[{"Id":2,"StoreId":1,"Names":{"En":"Counter"},"Code":"C","Enabled":true}]}"""
                        "stores/S001/send-code" -> sendCodeReply
                        "stores/S001/vending/channel-options?areaCode=852&phone=91234567" -> channelOptionsReply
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

    protected fun clickAll(vararg texts: String) =
        texts.forEach { assertTrue(it, screen.waitFor(it) && screen.click(it)); screen.advance(200) }

    protected fun bind() {
        assertTrue(screen.waitFor("Enter the bind code"))
        screen.type("123456")
        clickAll("Confirm")
        assertTrue(screen.waitFor("Choose a mode"))
    }

    protected fun toPhoneInput() {
        launch()
        bind()
        clickAll("Gate")
        assertTrue(screen.waitFor("Enter your phone number"))
    }

    /** The hidden maintenance login up to its code prompt: the network bars, then the status dialog's title. */
    protected fun openMaintenanceLogin() {
        // The bars sit 8 dp left of the time, 22 dp wide: no text, no click action.
        val time = screen.boundsOf(Regex("\\d\\d:\\d\\d"))!!
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        screen.tap(time.left - 19 * density, time.center.y)
        assertTrue(screen.waitFor("Network status"))
        screen.advance(1000)
        assertTrue(screen.tap("Network status"))
        assertTrue(screen.waitFor("Enter the maintenance code"))
    }

    /** Maintenance mode through the hidden login with the store's current code: the gear shows. */
    protected fun enterMaintenance() {
        openMaintenanceLogin()
        screen.type(TotpGenerator.generateCode("S001"))
        clickAll("Confirm")
        assertTrue(screen.waitFor("Main menu"))
    }

    /** Moves the app's clock until [what] holds, for at most 20 s of real time. */
    protected fun waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) screen.advance(500)
        assertTrue(what())
    }

    /** This minute as "HH:mm", with at least 20 s of it left for the test. */
    protected fun thisMinute(): String {
        while (Calendar.getInstance().get(Calendar.SECOND) > 40) Thread.sleep(500)
        return SimpleDateFormat("HH:mm").format(Date())
    }

    /** The store's vending group 10, "Drinks", whose Octopus reader is the simulated one. */
    protected fun drinksGroup(syncTime: String = "") =
        """{"Success":true,"Groups":[{"Id":10,"StoreId":1,"Names":{"En":"Drinks"},"OctopusPort":"/dev/ttyS0","OctopusSyncTime":"$syncTime","Enabled":true}]}"""

    protected fun relay() = ESSystem.instance().GPIO.getValue(163)
}
