/*
 * Stand-in for the kiosk backend (the HTTP API of com.dalsalia.network.ApiService under
 * /api/frontend/, latest-version, images and the websocket stores/{id}/ws) and for the LAN gate
 * controller that GateScanner looks for. Its state lives in memory, seeded from kiosk-data.json;
 * codes, tokens, orders, stock, balances, points and coupons are computed from the requests.
 * Payment and code delivery are plain stand-ins: a verification code is printed on the console,
 * and a QR order is paid when its QR content (a URL of this server) is opened.
 *
 *   mvn -q test-compile exec:exec@server [-Dserver.port=8090] [-Dgate.port=8091]
 *
 * A line typed on the console ("Type Content") is sent as a command to every connected kiosk;
 * "totp STOREID" prints the store's current maintenance code.
 */
package kioskstub

import com.dalsalia.utils.TotpGenerator
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.random.Random

private const val API = "/api/frontend/"
private const val CODE_RETRY_SECONDS = 60L
private const val QR_ORDER_SECONDS = 90L

private fun money(s: String?): BigDecimal = (s?.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
private fun BigDecimal.text(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()
private fun BigDecimal.dimes(): Long = multiply(BigDecimal.TEN).setScale(0, RoundingMode.HALF_UP).toLong()
private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
private fun JsonObject.int(name: String): Int = get(name)?.takeIf { !it.isJsonNull }?.asInt ?: 0
private fun JsonObject.bool(name: String): Boolean = get(name)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
private fun JsonObject.arr(name: String): JsonArray = getAsJsonArray(name) ?: JsonArray().also { add(name, it) }
private fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }
private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((k, v) in pairs) when (v) {
        null -> add(k, null)
        is JsonElement -> add(k, v)
        is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        is Collection<*> -> add(k, JsonArray().apply { v.forEach { add(Gson().toJsonTree(it)) } })
        else -> addProperty(k, v.toString())
    }
}

class KioskServer(private val data: JsonObject, private val publicBase: () -> String) : Dispatcher() {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").apply { timeZone = TimeZone.getTimeZone("UTC") }

    private class Session(val storeId: String, val phone: String, val vending: Boolean)
    private class Order(
        val id: Int, val no: String, val storeId: String, val phone: String?, val items: List<Pair<JsonObject, Int>>,
        val amount: BigDecimal, val method: String, val topup: Boolean, val createdAt: Long, var status: String
    )
    private class Scan(val id: Int, val orderNumber: String, var polls: Int = 0)

    private val codes = mutableMapOf<String, String>()          // "store|phone" -> code
    private val lastChannel = mutableMapOf<String, String>()    // phone -> channel
    private val sessions = mutableMapOf<String, Session>()      // token -> who
    private val orders = mutableMapOf<Int, Order>()
    private val scans = mutableMapOf<Int, Scan>()
    private val claimed = mutableMapOf<String, MutableList<JsonObject>>() // phone -> user coupons
    private val deviceRecords = JsonArray()
    private val uploads = mutableMapOf<String, Int>()           // key -> bytes
    private val recordings = mutableMapOf<String, String>()     // orderNo -> file name
    val sockets = CopyOnWriteArrayList<WebSocket>()
    private var nextId = 1

    private fun store(id: String) = data.arr("stores").objects().firstOrNull { it.str("Id") == id }
    private fun group(store: JsonObject, id: Int) = store.arr("Groups").objects().firstOrNull { it.int("Id") == id }
    private fun product(group: JsonObject, id: Int) = group.arr("Products").objects().firstOrNull { it.int("Id") == id }
    private fun member(phone: String): JsonObject = data.arr("Members").objects().firstOrNull { it.str("Phone") == phone }
        ?: obj("Phone" to phone, "Balance" to "0.00", "Points" to 0, "HippoPoints" to 0, "HippoUserId" to 0,
            "GatePassPointsDeduction" to obj("Enabled" to false, "PointsPer10Cents" to 10),
            "HippoPointsDeduction" to obj("Enabled" to false, "PointsPer10Cents" to 10)).also { data.arr("Members").add(it) }
    private fun isStaff(phone: String) = data.arr("Staff").any { it.asString == phone }

    private fun json(body: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
    private fun fail(message: String, code: Int = 200, vararg extra: Pair<String, Any?>) =
        json(obj("Success" to false, "Message" to message, *extra), code)
    private fun named(en: String) = obj("Sc" to en, "Tc" to en, "En" to en)

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val raw = request.body.readUtf8()
        val body = if (raw.trimStart().startsWith("{")) JsonParser.parseString(raw).asJsonObject else JsonObject()
        println(">> ${request.method} ${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""} $body")
        val session = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        try {
            when {
                path.startsWith("/images/") -> image(path.substringAfterLast('/'))
                path.startsWith("/pay/") -> pay(path.removePrefix("/pay/").toInt())
                path == "/files/kiosk.apk" -> apk()
                path == "/uploads" -> upload(raw, request.bodySize.toInt())
                !path.startsWith(API) -> MockResponse().setResponseCode(404)
                else -> api(request.method!!, path.removePrefix(API).trimEnd('/'), url.queryParameter("type"),
                    url.queryParameter("phone"), url.queryParameter("storeId"), body, session, request)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fail("Server error: ${e.message}", 500)
        }
    }

    private fun api(
        method: String, path: String, type: String?, phone: String?, cabinetStore: String?,
        body: JsonObject, session: Session?, request: RecordedRequest
    ): MockResponse {
        val p = path.split('/')
        if (path == "latest-version") return json(obj("Url" to publicBase() + "files/kiosk.apk", "Version" to data.str("LatestVersion")))
        if (path == "stores/open") return cabinet(cabinetStore, body, request.getHeader("Authorization"))
        if (p[0] != "stores" || p.size < 2) return MockResponse().setResponseCode(404)
        if (p.size == 2) {
            // The bind code finds the store.
            val found = data.arr("stores").objects().firstOrNull { it.str("BindCode") == p[1] }
                ?: return fail("Store not found", 404, "Store" to null)
            val info = obj("Id" to found.str("Id"), "Names" to found.get("Names"), "ServicePhone" to found.str("ServicePhone"),
                "Tint" to found.str("Tint"), "BindCode" to found.str("BindCode"), "PageTimeout" to found.int("PageTimeout"),
                "ConfirmPhone" to found.bool("ConfirmPhone"), "RestartTime" to found.str("RestartTime"))
            return json(obj("Success" to true, "Message" to "", "Store" to info))
        }
        val store = store(p[1]) ?: return fail("Store not found", 404)
        val rest = p.drop(2).joinToString("/")
        fun authorized(vending: Boolean) = session != null && session.storeId == p[1] && session.vending == vending
        return when {
            rest == "ws" -> MockResponse().withWebSocketUpgrade(socketListener(p[1]))
            rest == "send-code" -> sendCode(store, body, vending = false)
            rest == "sign-in" -> signIn(store, body, vending = false)
            rest == "open-gate" -> if (authorized(false)) json(obj("Success" to true, "Message" to "Gate opened", "CloseAfterSeconds" to store.int("CloseAfterSeconds")))
                else fail("Unauthorized", 401, "CloseAfterSeconds" to null)
            rest == "stations" -> json(obj("Success" to true, "Stations" to JsonArray().apply {
                store.arr("Stations").objects().forEach { add(it.deepCopy().apply { addProperty("StoreId", 1) }) } }))
            rest == "advertisements" -> json(obj("Advertisements" to JsonArray().apply {
                store.arr("Advertisements").objects().filter { it.str("Type") == type }.forEach { ad ->
                    add(obj("Id" to ad.int("Id"), "AspectRatio" to ad.str("AspectRatio"), "Images" to JsonArray().apply {
                        ad.arr("Images").objects().forEach { add(obj("Url" to publicBase().substringBefore(API) + "/" + it.str("Url"), "Duration" to it.int("Duration"))) }
                    }))
                } }))
            rest == "device-records" -> { deviceRecords.add(body); json(obj("Success" to true)) }
            p.size == 5 && p[2] == "stations" && p[4] == "scan" -> createScan(p[3].toInt(), body)
            p.size == 6 && p[2] == "stations" && p[4] == "scan" -> scanStatus(p[5].toInt())
            rest == "vending/groups" -> json(obj("Success" to true, "Groups" to JsonArray().apply { store.arr("Groups").objects().forEach { add(groupInfo(it)) } }))
            rest == "vending/send-code" -> sendCode(store, body, vending = true)
            rest == "vending/sign-in" -> signIn(store, body, vending = true)
            rest == "vending/channel-options" -> channelOptions(phone ?: "")
            rest == "vending/balance" -> if (authorized(true)) balance(member(session!!.phone)) else fail("Unauthorized", 401)
            rest == "vending/topup" -> if (authorized(true)) topup(session!!, body) else fail("Unauthorized", 401)
            rest == "vending/coupons/claim" -> if (authorized(true)) claim(session!!, body) else fail("Unauthorized", 401)
            p.size == 5 && rest.startsWith("vending/orders/") -> order(p[4].toInt())
            p.size == 6 && rest.startsWith("vending/orders/") && p[5] == "confirm-octopus" -> confirmOctopus(p[4].toInt(), body)
            p.size == 6 && rest.startsWith("vending/orders/") && p[5] == "cancel" -> cancel(p[4].toInt())
            p.size == 6 && rest.startsWith("vending/orders/") && p[5] == "recording-upload" ->
                json(obj("Success" to true, "Url" to publicBase().substringBefore(API) + "/uploads", "Action" to "POST",
                    "Form" to obj("key" to "recordings/${p[4]}.mp4")))
            p.size == 6 && rest.startsWith("vending/orders/") && p[5] == "recording" -> {
                recordings[p[4]] = body.str("FileName") ?: ""
                json(obj("Success" to (body.str("FileName") in uploads.keys)))
            }
            p.size == 5 && rest.startsWith("vending/door-status/") -> doorStatus(p[4])
            p.size >= 5 && rest.startsWith("vending/groups/") -> {
                val group = group(store, p[4].toInt()) ?: return fail("Group not found", 404)
                val action = p.drop(5).joinToString("/")
                if (action == "products") return products(group)
                if (!authorized(true) && action != "checkout" && action != "topup-qr") return fail("Unauthorized", 401)
                when (action) {
                    "open" -> open(store, group, session!!, body)
                    "checkout" -> checkout(store, group, session, body)
                    "topup-qr" -> topupQr(store, session, body)
                    "coupons" -> coupons(session!!, group, body)
                    "coupons/preview" -> preview(session!!, group, body)
                    "redemption/preview" -> redemption(session!!, group, body)
                    else -> MockResponse().setResponseCode(404)
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    // ----- verification codes and sign-in -----

    private fun sendCode(store: JsonObject, body: JsonObject, vending: Boolean): MockResponse {
        val phone = body.str("Phone") ?: return fail("Phone missing")
        if (!Regex("\\d{8}").matches(phone)) return fail("Invalid phone number")
        val channel = body.str("Channel") ?: "whatsapp"
        if (isStaff(phone)) {
            // Staff sign in without a code: the reply carries no CanRetryAt.
            return json(obj("Success" to true, "Message" to "Staff", "CanRetryAt" to null, "Channel" to channel,
                "WhatsAppUnavailable" to false, "VoiceCallLanguage" to (body.str("Language") ?: "zh")))
        }
        val code = "%04d".format(Random.nextInt(10000))
        codes["${store.str("Id")}|$phone"] = code
        lastChannel[phone] = channel
        println("** verification code for +852 $phone by $channel (${if (vending) "vending" else "gate"}): $code")
        return json(obj("Success" to true, "Message" to "Code sent",
            "CanRetryAt" to iso.format(Date(System.currentTimeMillis() + CODE_RETRY_SECONDS * 1000)), "Channel" to channel,
            "WhatsAppUnavailable" to false, "VoiceCallLanguage" to (body.str("Language") ?: "zh")))
    }

    private fun signIn(store: JsonObject, body: JsonObject, vending: Boolean): MockResponse {
        val phone = body.str("Phone") ?: return fail("Phone missing")
        val key = "${store.str("Id")}|$phone"
        if (!isStaff(phone)) {
            if (body.str("Code") == null || codes[key] != body.str("Code")) return fail("Invalid verification code", 200, "Token" to "", "MaskedPhone" to "")
            codes.remove(key)
        }
        val token = java.util.UUID.randomUUID().toString()
        sessions[token] = Session(store.str("Id")!!, phone, vending)
        return json(obj("Success" to true, "Message" to "", "Token" to token, "MaskedPhone" to masked(phone)))
    }

    private fun masked(phone: String) = phone.take(2) + "****" + phone.takeLast(2)

    private fun channelOptions(phone: String) = json(obj(
        "Channels" to JsonArray().apply {
            for ((c, name) in listOf("whatsapp" to "WhatsApp", "sms" to "SMS", "voice" to "Voice call"))
                add(obj("Channel" to c, "Name" to named(name), "Description" to named("Send the code by $name")))
        },
        "DefaultChannel" to "whatsapp", "LastChannel" to (lastChannel[phone] ?: ""), "SkipVerification" to isStaff(phone)))

    // ----- vending catalogue, balance and orders -----

    private fun groupInfo(group: JsonObject) = group.deepCopy().apply { remove("Products"); remove("DefaultPointsPer10Cents") }

    private fun memberPrice(group: JsonObject, price: BigDecimal): BigDecimal? =
        group.int("MemberDiscountRate").takeIf { it in 1..99 }?.let { price.multiply(BigDecimal(it)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP) }

    private fun products(group: JsonObject) = json(obj("Success" to true, "Group" to groupInfo(group),
        "Products" to JsonArray().apply {
            group.arr("Products").objects().sortedBy { it.int("SortOrder") }.forEach { pr ->
                add(pr.deepCopy().apply {
                    addProperty("ImageUrl", publicBase().substringBefore(API) + "/" + pr.str("ImageUrl"))
                    addProperty("MemberPrice", memberPrice(group, money(pr.str("Price")))?.text())
                    addProperty("Enabled", true)
                })
            }
        }, "DefaultPointsPer10Cents" to group.int("DefaultPointsPer10Cents")))

    private fun balance(m: JsonObject) = json(obj("Success" to true, "Balance" to money(m.str("Balance")).text(),
        "MaskedPhone" to masked(m.str("Phone")!!), "Points" to m.int("Points"), "HippoPoints" to m.int("HippoPoints"),
        "HippoUserId" to m.int("HippoUserId"), "GatePassPointsDeduction" to m.get("GatePassPointsDeduction"),
        "HippoPointsDeduction" to m.get("HippoPointsDeduction")))

    /** The cart's lines, or an error text: unknown products, bad quantities or too little stock. */
    private fun lines(group: JsonObject, body: JsonObject): Pair<List<Pair<JsonObject, Int>>, String?> {
        val lines = body.arr("Items").objects().map { (product(group, it.int("StoreProductId")) ?: return emptyList<Pair<JsonObject, Int>>() to "Unknown product ${it.int("StoreProductId")}") to it.int("Quantity") }
        if (lines.isEmpty()) return lines to "No items"
        lines.firstOrNull { (pr, q) -> q <= 0 || pr.int("Stock") < q }?.let { (pr, _) -> return lines to "${pr.getAsJsonObject("Names").str("En")} is sold out" }
        return lines to null
    }

    private class Totals(val total: BigDecimal, val discount: BigDecimal, val gpPoints: Int, val gpAmount: BigDecimal,
                         val hpPoints: Int, val hpAmount: BigDecimal, val coupon: JsonObject?) {
        val final: BigDecimal get() = total - discount - gpAmount - hpAmount
    }

    /**
     * For a member (phone given): member prices, the best applicable coupon unless skipped, then
     * points as asked (GatePass first). A guest pays the list prices.
     */
    private fun totals(group: JsonObject, phone: String, lines: List<Pair<JsonObject, Int>>, skipCoupon: Boolean, useGp: Boolean, useHp: Boolean): Totals {
        val total = lines.fold(BigDecimal.ZERO) { acc, (pr, q) ->
            val price = money(pr.str("Price"))
            acc + (if (phone.isEmpty()) price else memberPrice(group, price) ?: price).multiply(BigDecimal(q)) }
        if (phone.isEmpty()) return Totals(total, BigDecimal.ZERO, 0, BigDecimal.ZERO, 0, BigDecimal.ZERO, null)
        val coupon = if (skipCoupon) null else claimed[phone].orEmpty().filter { it.str("Status") == "unused" && unavailable(it, lines, total) == null }
            .maxByOrNull { discountOf(it, total) }
        val discount = coupon?.let { discountOf(it, total) } ?: BigDecimal.ZERO
        val m = member(phone)
        var left = total - discount
        fun deduct(use: Boolean, cfgName: String, pointsName: String): Pair<Int, BigDecimal> {
            val cfg = m.getAsJsonObject(cfgName)
            if (!use || cfg == null || !cfg.bool("Enabled") || cfg.int("PointsPer10Cents") <= 0) return 0 to BigDecimal.ZERO
            val per = cfg.int("PointsPer10Cents")
            val tenCents = minOf(m.int(pointsName) / per, left.multiply(BigDecimal.TEN).toInt())
            val amount = BigDecimal(tenCents).divide(BigDecimal.TEN, 2, RoundingMode.HALF_UP)
            left -= amount
            return tenCents * per to amount
        }
        val (gp, gpAmount) = deduct(useGp, "GatePassPointsDeduction", "Points")
        val (hp, hpAmount) = deduct(useHp, "HippoPointsDeduction", "HippoPoints")
        return Totals(total, discount, gp, gpAmount, hp, hpAmount, coupon)
    }

    private fun discountOf(c: JsonObject, total: BigDecimal): BigDecimal {
        val value = money(c.str("DiscountValue"))
        val raw = if (c.str("DiscountType") == "percent") total.multiply(value).divide(BigDecimal(100), 2, RoundingMode.HALF_UP) else value
        return minOf(raw, money(c.str("MaxDiscountAmount")).takeIf { it.signum() > 0 } ?: raw, total)
    }

    private fun unavailable(c: JsonObject, lines: List<Pair<JsonObject, Int>>, total: BigDecimal): String? = when {
        lines.sumOf { it.second } < c.int("MinQuantity") -> "Needs at least ${c.int("MinQuantity")} items"
        total < money(c.str("MinOrderAmount")) -> "Needs an order of at least $${money(c.str("MinOrderAmount")).text()}"
        else -> null
    }

    private fun newOrder(storeId: String, phone: String?, lines: List<Pair<JsonObject, Int>>, amount: BigDecimal, method: String, topup: Boolean, status: String): Order {
        val id = nextId++
        return Order(id, "VO%06d".format(id), storeId, phone, lines, amount, method, topup, System.currentTimeMillis(), status).also { orders[id] = it }
    }

    private fun takeStock(lines: List<Pair<JsonObject, Int>>, sign: Int) =
        lines.forEach { (pr, q) -> pr.addProperty("Stock", pr.int("Stock") - sign * q) }

    private fun open(store: JsonObject, group: JsonObject, session: Session, body: JsonObject): MockResponse {
        val (lines, error) = lines(group, body)
        if (error != null) return fail(error, 200, "Blocked" to false, "AmountDimes" to 0)
        val m = member(session.phone)
        if (body.bool("IsRedemption")) {
            val cost = lines.sumOf { (pr, q) -> pr.int("PointsCost") * q }
            if (cost > m.int("Points") + m.int("HippoPoints")) return fail("Not enough points", 200, "Blocked" to true,
                "BlockedMessage" to named("Not enough points for this redemption"), "AmountDimes" to 0)
            val fromGp = minOf(cost, m.int("Points"))
            m.addProperty("Points", m.int("Points") - fromGp)
            m.addProperty("HippoPoints", m.int("HippoPoints") - (cost - fromGp))
            return opened(store, session, lines, BigDecimal.ZERO, "points", m)
        }
        val t = totals(group, session.phone, lines, false, body.bool("UseGatePassPoints"), body.bool("UseHippoPoints"))
        val balance = money(m.str("Balance"))
        if (balance < t.final) return fail("Insufficient balance", 200, "Balance" to balance.text(), "RequiredAmount" to t.final.text(), "Blocked" to false, "AmountDimes" to t.final.dimes())
        m.addProperty("Balance", (balance - t.final).text())
        m.addProperty("Points", m.int("Points") - t.gpPoints)
        m.addProperty("HippoPoints", m.int("HippoPoints") - t.hpPoints)
        t.coupon?.addProperty("Status", "used")
        return opened(store, session, lines, t.final, "balance", m)
    }

    /** One order a vending machine, paid at once; the doors then report opened. */
    private fun opened(store: JsonObject, session: Session, lines: List<Pair<JsonObject, Int>>, amount: BigDecimal, method: String, m: JsonObject): MockResponse {
        takeStock(lines, 1)
        val byMachine = lines.groupBy { it.first.int("VendingMachineId") }
        val listTotal = lines.fold(BigDecimal.ZERO) { a, (pr, q) -> a + money(pr.str("Price")).multiply(BigDecimal(q)) }
        val created = byMachine.values.map { part ->
            val list = part.fold(BigDecimal.ZERO) { a, (pr, q) -> a + money(pr.str("Price")).multiply(BigDecimal(q)) }
            val share = if (listTotal.signum() == 0) BigDecimal.ZERO else amount.multiply(list).divide(listTotal, 2, RoundingMode.HALF_UP)
            newOrder(store.str("Id")!!, session.phone, part, share, method, false, "completed")
        }
        return json(obj("Success" to true, "Message" to "", "Balance" to money(m.str("Balance")).text(), "RequiredAmount" to null,
            "OrderIds" to created.map { it.id }, "OrderNos" to created.map { it.no }, "FailedOrderIds" to emptyList<Int>(),
            "Blocked" to false, "BlockedMessage" to null, "AmountDimes" to amount.dimes()))
    }

    private fun qr(order: Order) = publicBase().substringBefore(API) + "/pay/${order.id}"

    private fun checkout(store: JsonObject, group: JsonObject, session: Session?, body: JsonObject): MockResponse {
        val (lines, error) = lines(group, body)
        if (error != null) return fail(error)
        val phone = session?.phone ?: ""
        val t = if (session == null) totals(group, "", lines, true, false, false)
            else totals(group, phone, lines, false, body.bool("UseGatePassPoints"), body.bool("UseHippoPoints"))
        val method = body.str("PaymentMethod") ?: "octopus"
        takeStock(lines, 1) // held until paid or cancelled
        val order = newOrder(store.str("Id")!!, session?.phone, lines, t.final, method, false, "pending")
        return json(obj("Success" to true, "Message" to "", "OrderId" to order.id, "OrderNo" to order.no, "TotalAmount" to t.final.text(),
            "AmountDimes" to t.final.dimes(), "PaymentMethod" to method,
            "QrCode" to (if (method == "octopus") null else qr(order)),
            "ExpiresAt" to iso.format(Date(order.createdAt + QR_ORDER_SECONDS * 1000))))
    }

    private fun topupQr(store: JsonObject, session: Session?, body: JsonObject): MockResponse {
        session ?: return fail("Unauthorized", 401)
        val amount = money(body.str("Amount"))
        if (amount.signum() <= 0) return fail("Invalid amount")
        val order = newOrder(store.str("Id")!!, session.phone, emptyList(), amount, body.str("PaymentMethod") ?: "alipay", true, "pending")
        return json(obj("Success" to true, "Message" to "", "OrderId" to order.id, "OrderNo" to order.no, "TotalAmount" to amount.text(),
            "AmountDimes" to amount.dimes(), "PaymentMethod" to order.method, "QrCode" to qr(order),
            "ExpiresAt" to iso.format(Date(order.createdAt + QR_ORDER_SECONDS * 1000))))
    }

    private fun expire(order: Order) {
        if (order.status == "pending" && System.currentTimeMillis() - order.createdAt > QR_ORDER_SECONDS * 1000) {
            order.status = "expired"
            takeStock(order.items, -1)
        }
    }

    /** Opening the QR content pays the order: a topup goes to the balance. */
    private fun pay(id: Int): MockResponse {
        val order = orders[id] ?: return MockResponse().setResponseCode(404).setBody("No such order")
        expire(order)
        if (order.status != "pending") return MockResponse().setBody("Order ${order.no} is ${order.status}")
        order.status = "completed"
        if (order.topup && order.phone != null) member(order.phone).let { it.addProperty("Balance", (money(it.str("Balance")) + order.amount).text()) }
        println("** order ${order.no} paid by ${order.method}: $${order.amount.text()}")
        return MockResponse().setBody("Paid ${order.no}: $${order.amount.text()}")
    }

    private fun order(id: Int): MockResponse {
        val order = orders[id] ?: return fail("Order not found", 404, "Order" to null)
        expire(order)
        return json(obj("Success" to true, "Order" to obj("Id" to order.id, "OrderNo" to order.no, "Status" to order.status,
            "DoorStatus" to doorOf(order), "TotalAmount" to order.amount.text(), "Items" to JsonArray().apply {
                order.items.forEach { (pr, q) -> add(obj("ProductId" to pr.int("ProductId"), "Price" to money(pr.str("Price")).text(),
                    "OriginalPrice" to money(pr.str("Price")).text(), "Quantity" to q, "VendingMachineId" to pr.int("VendingMachineId"),
                    "GoodsName" to pr.getAsJsonObject("Names").str("En"), "GoodsImg" to publicBase().substringBefore(API) + "/" + pr.str("ImageUrl"))) }
            })))
    }

    private fun doorOf(order: Order) = when {
        order.status != "completed" -> "closed"
        System.currentTimeMillis() - order.createdAt < 2000 -> "opening"
        else -> "opened"
    }

    private fun doorStatus(orderNo: String): MockResponse {
        val order = orders.values.firstOrNull { it.no == orderNo } ?: return fail("Order not found", 404, "DoorStatus" to "unknown")
        return json(obj("Success" to true, "DoorStatus" to doorOf(order), "Message" to null))
    }

    private fun confirmOctopus(id: Int, body: JsonObject): MockResponse {
        val order = orders[id] ?: return fail("Order not found", 404)
        if (order.status != "pending") return fail("Order is ${order.status}")
        if (body.int("TransactionValue") != order.amount.dimes().toInt()) return fail("Amount does not match the order")
        order.status = "completed"
        return json(obj("Success" to true, "Message" to "", "OpenedMachineIds" to order.items.map { it.first.int("VendingMachineId") }.distinct(),
            "FailedMachineIds" to emptyList<Int>()))
    }

    private fun cancel(id: Int): MockResponse {
        val order = orders[id] ?: return fail("Order not found", 404)
        if (order.status != "pending") return fail("Order is ${order.status}")
        order.status = "cancelled"
        takeStock(order.items, -1)
        return json(obj("Success" to true, "Message" to "Cancelled"))
    }

    private fun topup(session: Session, body: JsonObject): MockResponse {
        val amount = money(body.str("Amount"))
        if (amount.signum() <= 0 || body.str("OctopusCardId").isNullOrBlank()) return fail("Invalid top-up")
        val m = member(session.phone)
        m.addProperty("Balance", (money(m.str("Balance")) + amount).text())
        val order = newOrder(session.storeId, session.phone, emptyList(), amount, "octopus", true, "completed")
        return json(obj("Success" to true, "Balance" to money(m.str("Balance")).text(), "OrderNo" to order.no, "Message" to ""))
    }

    // ----- coupons and redemption -----

    private fun claim(session: Session, body: JsonObject): MockResponse {
        val code = body.str("Code")?.trim()?.uppercase()
        val coupon = data.arr("Coupons").objects().firstOrNull { it.str("Code") == code }
            ?: return json(obj("Success" to false, "Message" to named("Invalid coupon code"), "UserCouponId" to 0, "CouponName" to ""))
        val mine = claimed.getOrPut(session.phone) { mutableListOf() }
        if (mine.any { it.int("CouponId") == coupon.int("CouponId") })
            return json(obj("Success" to false, "Message" to named("Coupon already claimed"), "UserCouponId" to 0, "CouponName" to coupon.str("Name")))
        val userCoupon = coupon.deepCopy().apply {
            addProperty("Id", nextId++); addProperty("Status", "unused"); addProperty("CreatedAt", iso.format(Date()))
        }
        mine += userCoupon
        return json(obj("Success" to true, "Message" to named("Coupon claimed"), "UserCouponId" to userCoupon.int("Id"), "CouponName" to coupon.str("Name")))
    }

    private fun coupons(session: Session, group: JsonObject, body: JsonObject): MockResponse {
        val (lines, _) = lines(group, body)
        val total = totals(group, session.phone, lines, true, false, false).total
        return json(obj("Coupons" to JsonArray().apply {
            claimed[session.phone].orEmpty().filter { it.str("Status") == "unused" }.forEach {
                add(it.deepCopy().apply { add("Unavailable", unavailable(it, lines, total)?.let { r -> named(r) } ?: named("")) })
            }
        }))
    }

    private fun preview(session: Session, group: JsonObject, body: JsonObject): MockResponse {
        val (lines, error) = lines(group, body)
        if (error != null) return fail(error, 400)
        val t = totals(group, session.phone, lines, body.bool("SkipCoupon"), body.bool("UseGatePassPoints"), body.bool("UseHippoPoints"))
        return json(obj("HasCoupon" to (t.coupon != null), "UserCouponId" to (t.coupon?.int("Id") ?: 0), "CouponId" to (t.coupon?.int("CouponId") ?: 0),
            "CouponName" to (t.coupon?.str("Name") ?: ""), "DiscountType" to (t.coupon?.str("DiscountType") ?: ""),
            "TotalAmount" to t.total.text(), "DiscountAmount" to t.discount.text(), "FinalAmount" to t.final.text(),
            "PointsDeducted" to t.gpPoints, "PointsDeductedAmount" to t.gpAmount.text(),
            "HippoPointsDeducted" to t.hpPoints, "HippoPointsDeductedAmount" to t.hpAmount.text()))
    }

    private fun redemption(session: Session, group: JsonObject, body: JsonObject): MockResponse {
        val (lines, error) = lines(group, body)
        if (error != null) return fail(error)
        val m = member(session.phone)
        val cost = lines.sumOf { (pr, q) -> pr.int("PointsCost") * q }
        val have = m.int("Points") + m.int("HippoPoints")
        val missing = maxOf(0, cost - have)
        val per = group.int("DefaultPointsPer10Cents").takeIf { it > 0 } ?: 10
        val shortfall = BigDecimal(missing).divide(BigDecimal(per * 10), 2, RoundingMode.UP)
        val gpUsed = minOf(cost, m.int("Points"))
        return json(obj("Success" to true, "Message" to "", "CanRedeem" to (missing == 0),
            "ShortfallAllowed" to lines.all { it.first.bool("AllowPointsShortfall") }, "TotalPointsCost" to cost,
            "TotalCashPrice" to lines.fold(BigDecimal.ZERO) { a, (pr, q) -> a + money(pr.str("Price")).multiply(BigDecimal(q)) }.text(),
            "Points" to m.int("Points"), "HippoPoints" to m.int("HippoPoints"), "Balance" to money(m.str("Balance")).text(),
            "GatePassPointsUsed" to gpUsed, "HippoPointsUsed" to minOf(cost - gpUsed, m.int("HippoPoints")),
            "MissingPoints" to missing, "ShortfallAmount" to shortfall.text()))
    }

    // ----- parcels, cabinet, uploads, images -----

    private fun createScan(stationId: Int, body: JsonObject): MockResponse {
        val number = body.str("OrderNumber")?.trim().orEmpty()
        if (number.isEmpty()) return json(obj("Success" to false, "RecordId" to 0, "Message" to "Empty order number", "Messages" to named("Empty order number")))
        val scan = Scan(nextId++, number)
        scans[scan.id] = scan
        println("** station $stationId scanned $number: record ${scan.id}")
        return json(obj("Success" to true, "RecordId" to scan.id, "Message" to "", "Messages" to null))
    }

    /** queued, then processing, then the parcel's result; an unknown parcel fails. */
    private fun scanStatus(id: Int): MockResponse {
        val scan = scans[id] ?: return json(obj("Success" to false, "Status" to "", "Result" to "", "Message" to "No such record"))
        scan.polls++
        val parcel = data.arr("Parcels").objects().firstOrNull { it.str("OrderNumber") == scan.orderNumber }
        val (status, result) = when {
            scan.polls == 1 -> "queued" to ""
            scan.polls == 2 -> "processing" to ""
            parcel == null -> "failed" to "Parcel ${scan.orderNumber} not found"
            else -> "completed" to (parcel.str("Result") ?: "")
        }
        return json(obj("Success" to true, "Status" to status, "Result" to result, "Message" to ""))
    }

    private fun cabinet(storeId: String?, body: JsonObject, auth: String?): MockResponse {
        val device = body.str("device_id")
        if (storeId == null && device == null) return json(obj("success" to false, "message" to "No store or device"))
        if (storeId != null && store(storeId) == null) return json(obj("success" to false, "message" to "Store not found"))
        println("** cabinet ${device ?: "(store $storeId)"} opened${if (auth != null) " by a signed-in user" else ""}")
        return json(obj("success" to true, "message" to "Cabinet ${device ?: storeId} opened"))
    }

    private fun upload(form: String, size: Int): MockResponse {
        val key = Regex("name=\"key\"(?:\\r?\\n[^\\r\\n]+)*\\r?\\n\\r?\\n([^\\r\\n]+)").find(form)?.groupValues?.get(1) ?: "upload-${nextId++}"
        // Only the body size is kept under the form's key, and the uploaded bytes are dropped,
        // unlike a real storage endpoint, which keeps the file. The recording call checks nothing
        // but that its FileName is one of these keys.
        uploads[key] = size
        println("** uploaded $key ($size bytes)")
        return MockResponse().setResponseCode(204)
    }

    /** A small solid image whose colour comes from its name. */
    private fun image(name: String): MockResponse {
        val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(Color.HSBtoRGB((name.hashCode() and 0xff) / 255f, 0.6f, 0.9f))
        g.fillRect(0, 0, 160, 120)
        g.dispose()
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
    }

    /** The latest "APK": an archive holding the version, since no real build is made here. */
    private fun apk(): MockResponse {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("version.txt")); it.write((data.str("LatestVersion") ?: "").toByteArray()) }
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(out.toByteArray()))
    }

    // ----- websocket -----

    private fun socketListener(storeId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            println("** kiosk of store $storeId connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            if (msg.str("type") == "ping") {
                webSocket.send(gson.toJson(obj("type" to "pong", "time" to (msg.get("time")?.asLong ?: 0L))))
            } else if (msg.str("type") != "pong") {
                println("<< ws $storeId: $text")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }
}

/** The LAN gate controller: answers GateScanner's GET /sysparam. */
class GateController(private val info: JsonObject) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.requestUrl?.encodedPath == "/sysparam") {
            println("** gate asked for its parameters")
            MockResponse().setBody(Gson().toJson(obj("operator" to "GetSysParam", "info" to info)))
        } else MockResponse().setResponseCode(404)
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8090
    val gatePort = args.getOrNull(1)?.toIntOrNull() ?: 8091
    val dataFile = File(args.getOrNull(2) ?: "stubs/server/kiosk-data.json")
    val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    val loopback = InetAddress.getByName("127.0.0.1")
    val api = MockWebServer()
    val kiosk = KioskServer(data) { "http://127.0.0.1:${api.port}$API" }
    api.dispatcher = kiosk
    api.start(loopback, port)
    val gate = MockWebServer().apply { dispatcher = GateController(data.getAsJsonObject("Gate")); start(loopback, gatePort) }
    println("kiosk backend on http://127.0.0.1:${api.port}$API, gate controller on 127.0.0.1:${gate.port}")
    println("type \"<Type> <Content>\" to send a command to the connected kiosks, \"totp <StoreId>\" for a maintenance code; Ctrl-D to stop")
    while (true) {
        // Without a console (standard input closed) the server runs until it is stopped.
        val line = readLine()
        if (line == null) Thread.currentThread().join()
        if (line.isNullOrBlank()) continue
        // "totp STOREID": the store's current maintenance code, computed as the kiosk checks it.
        if (line.startsWith("totp ")) {
            println("** maintenance code of ${line.substringAfter(' ').trim()}: ${TotpGenerator.generateCode(line.substringAfter(' ').trim())}")
            continue
        }
        val command = obj("Type" to line.substringBefore(' '), "Content" to line.substringAfter(' ', ""), "Id" to java.util.UUID.randomUUID().toString())
        kiosk.sockets.forEach { it.send(Gson().toJson(command)) }
        println("** sent $command to ${kiosk.sockets.size} kiosk(s)")
    }
    api.shutdown()
    gate.shutdown()
}
