// Stand-in for the app's two HTTP backends (user-api.sample-backend.example and scorecard-api.example)
// and its two S3 image hosts: one HTTPS server on 127.0.0.2:443 that routes by Host header, plus an MQTT publisher standing in for AWS IoT.
import com.google.gson.*
import com.sun.net.httpserver.*
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.awt.image.BufferedImage
import java.io.*
import java.net.*
import java.security.KeyStore
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.*
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.*

const val AUTH_HOST = "user-api.sample-backend.example"
const val SC_HOST = "scorecard-api.example"
/** The two S3 hosts the app loads bookmaker logos and predictor fighter photos from: plain file servers. */
val IMAGE_HOSTS = setOf("s3.eu-west-1.amazonaws.com", "s3-eu-west-1.amazonaws.com")
val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
val lock = Any()

class Res(val status: Int, val body: Any?, val headers: Map<String, String> = mapOf())
class Fail(val res: Res) : Exception()
class Req(val method: String, val env: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject, val auth: String?)

fun msg(m: String) = mapOf("message" to m)
fun fail(status: Int, m: String): Nothing = throw Fail(Res(status, msg(m)))
fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.i(k: String): Int? = s(k)?.toIntOrNull()
fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.a(k: String): JsonArray? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray
fun token(prefix: String) = prefix + "-" + UUID.randomUUID().toString().replace("-", "")
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/** Date strings in the form the app parses: yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC). */
val isoFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
val today: Instant = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant()
fun dayAt(day: Double, minutes: Long = 0): Instant = today.plusSeconds((day * 86400).toLong() + 19 * 3600 + minutes * 60)
fun iso(t: Instant): String = isoFmt.format(t)

/** Solid-colour PNGs for images/<kind>/<name>.png and the S3 hosts' files, colour picked from the path, made once per path. */
val images = HashMap<String, ByteArray>()
fun png(key: String): ByteArray = images.getOrPut(key) {
    val img = BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = java.awt.Color(key.hashCode() and 0x7f7f7f or 0x202020)
    g.fillRect(0, 0, 128, 128)
    g.dispose()
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** Publishes to the broker that stands in for AWS IoT (plain MQTT listener of mosquitto). */
object Mqtt {
    private val url = System.getenv("STUB_MQTT") ?: "tcp://127.0.0.3:1883"
    private val pool = Executors.newSingleThreadExecutor()
    private var client: MqttClient? = null
    fun publish(topic: String, payload: String) = pool.execute {
        try {
            // The broker is reached over plain TCP with no TLS and no credentials. AWS IoT Core,
            // which this stands in for, accepts only authenticated TLS connections, so a client
            // configured for the real endpoint cannot connect here unchanged.
            val c = client?.takeIf { it.isConnected } ?: MqttClient(url, token("stub-backend").take(23), MemoryPersistence()).also {
                it.connect(MqttConnectOptions().apply { isCleanSession = true; connectionTimeout = 5 })
                client = it
            }
            c.publish(topic, MqttMessage(payload.toByteArray()).apply { qos = 1 })
            println("mqtt $topic $payload")
        } catch (e: Exception) {
            println("mqtt publish to $topic failed: $e")
        }
    }
}

fun handle(ex: HttpExchange) {
    val res = try {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) { fail(400, "Body is not a JSON object") }
        val auth = ex.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
        if (host in IMAGE_HOSTS) {
            // Any .png path is a solid-colour image keyed by host and path, so each logo and photo differs.
            println("${ex.requestMethod} $host${ex.requestURI}")
            // Any GET whose path ends in .png gets a generated image, and every other request gets
            // a JSON 404. S3 differs: it serves only objects that are stored, answers a missing
            // key with a 404 or 403 carrying an XML error body, and serves files of any extension.
            if (ex.requestMethod.uppercase() != "GET" || segs.lastOrNull()?.endsWith(".png") != true) fail(404, "No such file")
            synchronized(lock) { Res(200, png(host + "/" + segs.joinToString("/"))) }
        } else {
            if (segs.isEmpty() || segs[0] !in setOf("prod", "dev")) fail(404, "Unknown path")
            val req = Req(ex.requestMethod.uppercase(), segs[0], segs.drop(1), query, body, auth)
            println("${req.method} $host${ex.requestURI}")
            synchronized(lock) {
                when (host) {
                    AUTH_HOST -> Auth.route(req)
                    SC_HOST -> Scorecard.route(req)
                    else -> fail(404, "Unknown host $host")
                }
            }
        }
    } catch (f: Fail) { f.res } catch (e: Exception) { e.printStackTrace(); Res(500, msg("Internal error: $e")) }
    val bytes = when (val b = res.body) {
        null -> ByteArray(0)
        is ByteArray -> b
        is String -> b.toByteArray()
        else -> gson.toJson(b).toByteArray()
    }
    ex.responseHeaders.add("Content-Type", if (res.body is ByteArray) "image/png" else "application/json; charset=utf-8")
    res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
    ex.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    ex.close()
}

/** Args: data.json, keystore (PKCS12, password changeit). Env STUB_ADDR / STUB_PORT override 127.0.0.2:443. */
fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val data = JsonParser.parseString(File(args.getOrElse(0) { "stubs/backend/data.json" }).readText()).asJsonObject
    Auth.load(data)
    Scorecard.load(data)
    val pass = "changeit".toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(args.getOrElse(1) { "stubs/run/server.p12" }).use { load(it, pass) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
    val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    val addr = InetSocketAddress(System.getenv("STUB_ADDR") ?: "127.0.0.2", (System.getenv("STUB_PORT") ?: "443").toInt())
    val server = HttpsServer.create(addr, 50)
    server.httpsConfigurator = HttpsConfigurator(ssl)
    server.createContext("/") { handle(it) }
    server.executor = Executors.newFixedThreadPool(4)
    server.start()
    println("stub backend listening on https://$addr for $AUTH_HOST and $SC_HOST")
}
