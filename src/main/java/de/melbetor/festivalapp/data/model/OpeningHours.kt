/*
 * Serializable list of time strings for one day, with a random default id.
 */
package de.melbetor.festivalapp.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class OpeningHours(
    val id: String = UUID.randomUUID().toString(),
    val day: String,
    val times: List<String>,
)
