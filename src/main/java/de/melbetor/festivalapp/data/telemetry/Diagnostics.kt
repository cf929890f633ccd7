package de.melbetor.festivalapp.data.telemetry

import android.os.Build
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Geräteinformationen für den Diagnosedatensatz — grobe Hardwaremerkmale, keine Kennungen. */
internal fun deviceJson(): JsonObject = JsonObject(
    mapOf(
        "manufacturer" to JsonPrimitive(Build.MANUFACTURER ?: ""),
        "model" to JsonPrimitive(Build.MODEL ?: ""),
        "sdk" to JsonPrimitive(Build.VERSION.SDK_INT),
        "release" to JsonPrimitive(Build.VERSION.RELEASE ?: ""),
    ),
)

/**
 * Baut den Diagnose-Payload mit den gemeinsamen Feldern (Zeitstempel, Quelle,
 * Grund, Gerät). `thread` und `description` werden nur mitgeschickt, wenn sie
 * gesetzt sind, `stack` nur, wenn er nicht leer ist.
 */
internal fun diagnosticPayload(
    occurredAt: Long,
    source: String,
    reason: String,
    thread: String?,
    description: String?,
    stack: String?,
): JsonObject = JsonObject(
    buildMap<String, JsonElement> {
        put("occurredAt", JsonPrimitive(occurredAt))
        put("source", JsonPrimitive(source))
        put("reason", JsonPrimitive(reason))
        // Null values leave out the key instead of writing JSON null.
        if (thread != null) put("thread", JsonPrimitive(thread))
        if (description != null) put("description", JsonPrimitive(description))
        // A whitespace-only stack counts as missing; TraceTrimmer returns "" for blank input, so
        // that case drops the key.
        stack?.takeUnless { it.isBlank() }?.let { put("stack", JsonPrimitive(it)) }
        // Read when the payload is built, so exit-info records describe the current device state,
        // not the state at exit time.
        put("device", deviceJson())
    },
)
