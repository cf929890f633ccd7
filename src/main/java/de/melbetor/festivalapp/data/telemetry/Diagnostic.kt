package de.melbetor.festivalapp.data.telemetry

import kotlinx.serialization.json.JsonObject

/** Ein spooled Diagnoseereignis: Art, Zeitstempel und fertig gebauter Payload. */
data class Diagnostic(
    val kind: String,
    val occurredAt: Long,
    val payload: JsonObject,
)
