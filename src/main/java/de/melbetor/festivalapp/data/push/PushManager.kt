package de.melbetor.festivalapp.data.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat

import de.melbetor.festivalapp.R
import de.melbetor.festivalapp.data.backend.ApiClient

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Push-Registrierung: holt beim Push-Dienst das Geräte-Token für den Absender der App und
 * meldet es beim Festival-Backend an, damit Posteingangs-Nachrichten das Gerät erreichen.
 *
 * Der Push-Dienst wird über die Einstellung [SERVICE_URL_PROPERTY] (JVM-System-Property)
 * erreicht; ohne sie hat das Gerät keinen Push-Dienst und Push bleibt aus.
 */
object PushManager {
    const val SERVICE_URL_PROPERTY = "melbetor.pushServiceUrl"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null

    private val serviceUrl: String?
        get() = System.getProperty(SERVICE_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /** Ob auf diesem Gerät ein Push-Dienst bereitsteht. */
    fun isAvailable(): Boolean = serviceUrl != null

    /** Ob die App Benachrichtigungen zeigen darf (ab Android 13 inkl. Laufzeit-Berechtigung). */
    fun notificationsAllowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Token holen und beim Backend registrieren; im Hintergrund, Fehler werden verworfen. */
    fun fetchAndRegisterToken(context: Context) {
        val service = serviceUrl ?: return
        val senderId = (appContext ?: context.applicationContext).getString(R.string.gcm_defaultSenderId)
        scope.launch {
            runCatching {
                val token = fetchToken(service, senderId)
                val body = buildJsonObject {
                    put("token", token)
                    put("platform", "android")
                }
                ApiClient.postJson("/api/push/register", body.toString())
            }
        }
    }

    private fun fetchToken(service: String, senderId: String): String {
        val body = buildJsonObject { put("senderId", senderId) }.toString()
        val request = Request.Builder()
            .url("$service/token")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        ApiClient.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} /token")
            val json = ApiClient.json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            return json.getValue("token").jsonPrimitive.content
        }
    }
}
