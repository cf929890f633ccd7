/*
 * Serializable geographic coordinate pair holding a latitude and a longitude value.
 */
package de.melbetor.festivalapp.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LatLon(val lat: Double, val lon: Double)
