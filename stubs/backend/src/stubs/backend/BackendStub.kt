/*
 * Stand-in for the festival backend (the server behind data/backend/ApiClient.kt), which can't be
 * had here. A small HTTP server on the JDK's built-in com.sun.net.httpserver that serves the
 * festival content from the JSON files in one folder (stubs/backend/content), read anew on each
 * request, and records what the app posts (telemetry, push registration):
 *
 *   GET  /api/bootstrap                 every section plus version, sections (+ plan) and poll
 *   GET  /api/manifest                  version, sections (+ plan), poll
 *   GET  /api/content/{section}         map | program | settings | faq | news | notifications
 *   GET  /api/venue-plan                the venue plan (venue-plan.json)
 *   GET  /api/venue-plan/version        {"version": "<plan version>"}
 *   GET  /media/...                     files under <content>/media
 *   POST /api/telemetry/events          recorded, 204
 *   POST /api/telemetry/diagnostics     recorded, 204
 *   POST /api/push/register             {"token": "...", "platform": "android"}: recorded, 204
 *
 * Each section's version is the top-level "version" of its file (the plan's is a string);
 * poll.json holds the poll interval; the manifest version is the sum of the section versions.
 * Raising one file's version therefore makes the app fetch that section only.
 * A missing or broken file answers 500, so a test can make the backend fail.
 *
 * In-process: `BackendStub.start(port = 0, contentDir, recordDir)`, then `baseUrl`, `stop()`.
 * On its own: main(port [contentDir [recordDir]]).
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendStub private constructor(
    private val server: HttpServer,
    private val executor: ExecutorService,
    val contentDir: File,
    val recordDir: File?,
) {
    /** Port the server is bound to. */
    val port: Int get() = server.address.port

    /** Base URL for BackendConfig, e.g. http://127.0.0.1:40123 */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Every request as "METHOD path", in arrival order. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    private val log = mutableListOf<String>()

    private val posts = mutableMapOf<String, MutableList<String>>()

    /** Bodies posted to [path] (e.g. "/api/telemetry/events"), in arrival order. */
    fun recorded(path: String): List<String> = synchronized(posts) { posts[path].orEmpty().toList() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            synchronized(log) { log += "${ex.requestMethod} $path" }
            try {
                when {
                    ex.requestMethod == "POST" && path in POST_PATHS -> record(ex, path)
                    ex.requestMethod != "GET" -> send(ex, 405, "text/plain", "method not allowed".toByteArray())
                    path == "/api/bootstrap" -> sendJson(ex, bootstrap())
                    path == "/api/manifest" -> sendJson(ex, manifest())
                    path.startsWith("/api/content/") && path.removePrefix("/api/content/") in SECTIONS ->
                        sendJson(ex, sectionFile(path.removePrefix("/api/content/")).readBytes().also { parse(it) })
                    path == "/api/venue-plan" -> sendJson(ex, planFile().readBytes().also { parse(it) })
                    path == "/api/venue-plan/version" ->
                        sendJson(ex, buildJsonObject { put("version", planVersion()) }.toString().toByteArray())
                    path.startsWith("/media/") -> media(ex, path)
                    else -> send(ex, 404, "text/plain", "not found".toByteArray())
                }
            } catch (e: Exception) {
                send(ex, 500, "text/plain", (e.message ?: e.toString()).toByteArray())
            }
        } finally {
            ex.close()
        }
    }

    private fun record(ex: HttpExchange, path: String) {
        val body = ex.requestBody.readBytes().decodeToString()
        val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        val valid = when (path) {
            PUSH_REGISTER -> !(obj?.get("token") as? JsonPrimitive)?.contentOrNull.isNullOrBlank()
            else -> obj != null
        }
        if (!valid) return send(ex, 400, "text/plain", "bad request".toByteArray())
        val line = obj.toString()
        synchronized(posts) { posts.getOrPut(path) { mutableListOf() } += line }
        recordDir?.let { dir ->
            dir.mkdirs()
            synchronized(this) { File(dir, path.removePrefix("/api/").replace('/', '-') + ".jsonl").appendText(line + "\n") }
        }
        ex.sendResponseHeaders(204, -1)
    }

    private fun media(ex: HttpExchange, path: String) {
        val root = File(contentDir, "media").canonicalFile
        val file = File(root, path.removePrefix("/media/")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) {
            return send(ex, 404, "text/plain", "not found".toByteArray())
        }
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
        send(ex, 200, type, file.readBytes())
    }

    private fun bootstrap(): ByteArray {
        val sections = SECTIONS.associateWith { parse(sectionFile(it).readBytes()).jsonObject }
        return buildJsonObject {
            manifestFields(sections)
            sections.forEach { (name, content) -> put(name, content) }
        }.toString().toByteArray()
    }

    private fun manifest(): ByteArray {
        val sections = SECTIONS.associateWith { parse(sectionFile(it).readBytes()).jsonObject }
        return buildJsonObject { manifestFields(sections) }.toString().toByteArray()
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.manifestFields(sections: Map<String, JsonObject>) {
        val versions = sections.mapValues { (name, content) ->
            content["version"]?.jsonPrimitive?.intOrNull ?: error("$name.json has no integer version")
        }
        put("version", versions.values.sum())
        put("sections", buildJsonObject {
            versions.forEach { (name, v) -> put(name, v) }
            put("plan", planVersion())
        })
        put("poll", parse(File(contentDir, "poll.json").readBytes()))
    }

    private fun planVersion(): String =
        parse(planFile().readBytes()).jsonObject["version"]?.jsonPrimitive?.contentOrNull
            ?: error("venue-plan.json has no version")

    private fun sectionFile(name: String) = File(contentDir, "$name.json")
    private fun planFile() = File(contentDir, "venue-plan.json")
    private fun parse(bytes: ByteArray) = Json.parseToJsonElement(bytes.decodeToString())

    private fun sendJson(ex: HttpExchange, body: ByteArray) = send(ex, 200, "application/json; charset=utf-8", body)

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    companion object {
        val SECTIONS = listOf("map", "program", "settings", "faq", "news", "notifications")
        const val TELEMETRY_EVENTS = "/api/telemetry/events"
        const val TELEMETRY_DIAGNOSTICS = "/api/telemetry/diagnostics"
        const val PUSH_REGISTER = "/api/push/register"
        private val POST_PATHS = setOf(TELEMETRY_EVENTS, TELEMETRY_DIAGNOSTICS, PUSH_REGISTER)

        /** The sample content in this repository (paths relative to the project root). */
        val DEFAULT_CONTENT_DIR = File("stubs/backend/content")

        /**
         * Starts the stand-in on 127.0.0.1:[port] (0 picks a free port). [recordDir], if given,
         * receives one `<path>.jsonl` file per POST endpoint, one body per line.
         */
        fun start(port: Int = 0, contentDir: File = DEFAULT_CONTENT_DIR, recordDir: File? = null): BackendStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            server.executor = executor
            val stub = BackendStub(server, executor, contentDir, recordDir)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }
    }
}

/** Runs the stand-in on its own: `[port (4000)] [contentDir] [recordDir]`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 4000
    val contentDir = args.getOrNull(1)?.let(::File) ?: BackendStub.DEFAULT_CONTENT_DIR
    val recordDir = File(args.getOrNull(2) ?: "target/backend-records")
    val stub = BackendStub.start(port, contentDir, recordDir)
    println("Festival backend stand-in on ${stub.baseUrl} (content ${contentDir.absolutePath}, records ${recordDir.absolutePath})")
    Thread.currentThread().join()
}
