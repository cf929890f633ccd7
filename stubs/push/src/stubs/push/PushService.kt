// Stand-in for the push messaging service, which can't be had here: a small HTTP server on this
// machine that issues device tokens. POST /token {"senderId": "..."} answers {"token": "..."};
// every token issued is kept, so a run can see what the app was given. The app finds it through
// the JVM system property melbetor.pushServiceUrl (data/push/PushManager.kt).
// On its own: java -cp <test class path> stubs.push.PushServiceKt [port]
package stubs.push

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PushService(port: Int = 0) : AutoCloseable {
    data class Issued(val senderId: String, val token: String)

    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Tokens handed out so far, oldest first. */
    val issued = CopyOnWriteArrayList<Issued>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/token") { exchange -> exchange.use { handleToken(it) } }
        server.start()
    }

    private fun handleToken(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val senderId = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
                .jsonObject["senderId"]?.jsonPrimitive?.content
        }.getOrNull()
        if (senderId.isNullOrBlank()) return exchange.sendResponseHeaders(400, -1)
        val token = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        issued += Issued(senderId, token)
        val body = buildJsonObject { put("token", token) }.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val service = PushService(args.firstOrNull()?.toInt() ?: 0)
    println("push service stand-in at ${service.url} (-Dmelbetor.pushServiceUrl=${service.url})")
}
