/**
 * Stands in for iFlytek's streaming dictation service, `wss://iat-api.xfyun.cn/v2/iat`, which these
 * machines can't reach. It can't recognise speech: it answers every stream that carried audio with
 * the [phrase] it holds. What it checks is what the service checks of the app: the signed handshake
 * (401 for a wrong key or signature, 403 for a stale date), the app id in the first frame (a JSON
 * error frame, code 10105), the order of the frames; it counts the audio bytes ([audioBytes]).
 *
 * It listens on 127.0.0.1:443 over TLS with a certificate of its own. The app finds it through
 * `-Djdk.net.hosts.file=stubs/hosts` (surefire's argLine in pom.xml) and trusts it because [start]
 * writes that certificate to a trust store under target/ and names it in `javax.net.ssl.trustStore`.
 */
package stubs

import com.dalvania.core.voice.MiniJson
import java.io.Closeable
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class DictationStandIn(
    private val appId: String,
    private val apiKey: String,
    private val apiSecret: String,
    @Volatile var phrase: String = "",
) : Closeable {
    /** Audio bytes received in the last stream. */
    val audioBytes = AtomicInteger()
    private val server = MockWebServer()

    fun start(): DictationStandIn {
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("dictation stand-in CA").build()
        val leaf = HeldCertificate.Builder().signedBy(root).commonName(HOST)
            .addSubjectAlternativeName(HOST).addSubjectAlternativeName("localhost").build()
        writeTrustStore(root)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handshake(request)
        }
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 443)
        } catch (e: BindException) {
            runCatching { server.shutdown() }
            throw IllegalStateException("dictation stand-in: 127.0.0.1:443 is taken (another build's stand-in?); retry later", e)
        }
        return this
    }

    override fun close() = server.shutdown()

    private fun writeTrustStore(root: HeldCertificate) {
        val file = File("target/dictation-stand-in/trust.p12").absoluteFile.apply { parentFile.mkdirs() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("dictation-stand-in", root.certificate)
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    private fun handshake(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        if (request.method != "GET" || url?.encodedPath != PATH) return refuse(404, "not found")
        val host = url.queryParameter("host").orEmpty()
        val date = url.queryParameter("date").orEmpty()
        val auth = runCatching { String(Base64.getDecoder().decode(url.queryParameter("authorization").orEmpty())) }
            .getOrDefault("")
        val fields = Regex("""(\w+)="([^"]*)"""").findAll(auth).associate { it.groupValues[1] to it.groupValues[2] }
        val sent = runCatching { ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull()
        if (sent == null || Duration.between(sent, Instant.now()).abs() > Duration.ofMinutes(5)) {
            return refuse(403, "date missing or more than 5 minutes off")
        }
        val origin = "host: $host\ndate: $date\nGET $PATH HTTP/1.1"
        val ok = host == HOST && fields["api_key"] == apiKey && fields["algorithm"] == "hmac-sha256" &&
            fields["headers"] == "host date request-line" && fields["signature"] == hmac(apiSecret, origin)
        if (!ok) return refuse(401, "api_key or signature does not match")
        return MockResponse().withWebSocketUpgrade(Stream())
    }

    private fun refuse(code: Int, message: String) =
        MockResponse().setResponseCode(code).setBody("""{"message":${quote(message)}}""")

    /** One dictation stream: frame 0 (common, business, data), frames 1 (audio), frame 2 (end). */
    private inner class Stream : WebSocketListener() {
        private var started = false
        private var sn = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            // The app's own MiniJson (internal, but the test compile sees the main module as a friend).
            val frame = runCatching { MiniJson.parse(text).asObject() }.getOrNull()
            val data = frame?.obj("data")
            val status = data?.int("status")
            if (!started) {
                val common = frame?.obj("common")
                when {
                    common == null || frame.obj("business") == null || status == null || status == 1 ->
                        return fail(webSocket, 10106, "invalid parameter|first frame needs common, business and data")
                    common.str("app_id") != appId -> return fail(webSocket, 10105, "illegal access|illegal app_id")
                }
                started = true
                audioBytes.set(0)
            }
            if (status !in 0..2) return fail(webSocket, 10106, "invalid parameter|data.status")
            val audio = runCatching { Base64.getDecoder().decode(data?.str("audio").orEmpty()) }
                .getOrElse { return fail(webSocket, 10106, "invalid parameter|data.audio") }
            // The service answers as it hears: a first piece once audio comes, corrected at the end.
            if (audio.isNotEmpty() && audioBytes.getAndAdd(audio.size) == 0 && phrase.length > 1) {
                webSocket.send(result(1, ++sn, "apd", null, phrase.substring(0, phrase.length / 2), false))
            }
            if (status != 2) return
            if (audioBytes.get() == 0) {
                webSocket.send(result(2, ++sn, "apd", null, "", true))
            } else {
                // The whole phrase replaces the pieces sent so far (sn 1..sn), then the last frame.
                val replaced = if (sn > 0) 1 to sn else null
                sn++
                webSocket.send(result(1, sn, if (replaced != null) "rpl" else "apd", replaced, phrase, false))
                webSocket.send(result(2, ++sn, "apd", null, "", true))
            }
            webSocket.close(1000, "")
        }

        private fun fail(webSocket: WebSocket, code: Int, message: String) {
            webSocket.send("""{"code":$code,"message":${quote(message)},"sid":"stand-in"}""")
            webSocket.close(1000, "")
        }
    }

    companion object {
        const val HOST = "iat-api.xfyun.cn"
        private const val PATH = "/v2/iat"
        private const val PASSWORD = "stand-in"

        private fun hmac(secret: String, text: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
        }

        /** One result frame; words go one character to a `ws` entry. */
        private fun result(status: Int, sn: Int, pgs: String, rg: Pair<Int, Int>?, text: String, last: Boolean): String {
            val ws = text.map { """{"bg":0,"cw":[{"sc":0,"w":${quote(it.toString())}}]}""" }.joinToString(",")
            val range = rg?.let { ""","rg":[${it.first},${it.second}]""" }.orEmpty()
            return """{"code":0,"message":"success","sid":"stand-in","data":{"status":$status,""" +
                """"result":{"sn":$sn,"ls":$last,"bg":0,"ed":0,"pgs":"$pgs"$range,"ws":[$ws]}}}"""
        }

        private fun quote(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
