/*
 * Wraps one OkHttpClient shared by every request, together with one lenient Json instance for
 * decoding. initialize builds the client with 15-second timeouts and an 8 MB disk cache, so it
 * should run before the first request for responses to be cached. getData and postJson switch to
 * the IO dispatcher, join BackendConfig.baseUrl with the given path and throw IOException on any
 * non-success status. decode then turns the returned bytes into the requested type.
 */
package de.melbetor.festivalapp.data.backend

import android.content.Context

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP-Transport für die Backend-API: feste Timeouts, HTTP-Cache,
 * JSON-Decoding mit toleranten Optionen.
 */
object ApiClient {
    val json: Json = Json {
        // Unbekannte Felder vom Backend ignorieren
        ignoreUnknownKeys = true
        isLenient = true
        // For a non-nullable field with a default, a null or unknown enum value falls back to that
        // default instead of failing.
        coerceInputValues = true
    }

    private var client: OkHttpClient? = null

    fun initialize(context: Context) {
        // Kleiner On-Disk-Cache (8 MB) für HTTP-Responses
        client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .cache(Cache(File(context.cacheDir, "http_cache"), 8L * 1024 * 1024))
            .build()
    }

    /**
     * If this is read before initialize, it builds and keeps a client without a disk cache; a
     * later initialize replaces it.
     */
    val http: OkHttpClient
        get() = client ?: OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build().also { client = it }

    suspend fun getData(path: String): ByteArray = withContext(Dispatchers.IO) {
        val url = "${BackendConfig.baseUrl.trimEnd('/')}$path"
        val request = Request.Builder()
            .url(url)
            // Antworten immer beim Server revalidieren
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .build()
        // use closes the response both on return and when an exception is thrown.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}$path")
            }
            response.body?.bytes() ?: throw IOException("Leere Antwort für $path")
        }
    }

    suspend fun postJson(path: String, body: String) = withContext(Dispatchers.IO) {
        val url = "${BackendConfig.baseUrl.trimEnd('/')}$path"
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}$path")
            }
        }
    }

    /**
     * reified keeps T available at the call site; the bytes are read as UTF-8, and malformed JSON
     * throws from the decoder.
     */
    inline fun <reified T> decode(data: ByteArray): T =
        json.decodeFromString<T>(data.decodeToString())
}
