/*
 * Builds and parses deep links that carry a place's coordinates, name and category. shareUrl
 * prints the coordinates with six decimals and URL-encodes the name. from returns null when the
 * scheme or host differs, when a coordinate is missing or not numeric, or when it is out of range.
 * It falls back to the other category and to an empty name when those parameters are missing or
 * unknown.
 */
package de.melbetor.festivalapp.data.model

import android.net.Uri
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs

/**
 * A place shared via `melbetor://standort?lat=..&lon=..&name=..&cat=..`.
 */
data class SharedPlace(
    val latitude: Double,
    val longitude: Double,
    val suggestedName: String,
    val suggestedCategory: UserPlaceCategory
) {
    companion object {
        const val SCHEME = "melbetor"
        const val HOST = "standort"

        fun shareUrl(name: String, category: UserPlaceCategory, lat: Double, lon: Double): String {
            val encodedName = URLEncoder.encode(name, "UTF-8")
            // Dezimalpunkt unabhängig von der Geräte-Locale (deutsches Gerät würde "13,5" setzen).
            val coordinates = String.format(Locale.US, "lat=%.6f&lon=%.6f", lat, lon)
            return "$SCHEME://$HOST?$coordinates&name=$encodedName&cat=${category.name}"
        }

        /** Parses an incoming deep link, or `null` if it is not a valid shared place. */
        fun from(uri: Uri): SharedPlace? {
            if (uri.scheme != SCHEME || uri.host != HOST) return null
            val lat = uri.getQueryParameter("lat")?.toDoubleOrNull() ?: return null
            val lon = uri.getQueryParameter("lon")?.toDoubleOrNull() ?: return null
            // Boundary values are accepted: lat=90.0 passes, while lat=90.5 returns null.
            if (abs(lat) > 90.0 || abs(lon) > 180.0) return null
            // The cat value must equal an enum constant's name exactly, as shareUrl writes it.
            val category = uri.getQueryParameter("cat")
                ?.let { c -> UserPlaceCategory.entries.firstOrNull { it.name == c } }
                ?: UserPlaceCategory.other
            val name = uri.getQueryParameter("name")?.trim().orEmpty()
            return SharedPlace(lat, lon, name, category)
        }
    }
}
