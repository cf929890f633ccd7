package de.melbetor.festivalapp.util

import android.net.Uri
import java.util.Locale

/**
 * Ziel eines App-Deep-Links. Strikte Whitelist: jede unbekannte Quelle wird zu `null`.
 */
sealed interface DeepLink {

    /** `melbetor://inbox` — der Posteingang. */
    data object Inbox : DeepLink

    data class News(val slug: String) : DeepLink
    data class Artist(val id: String, val performanceId: String? = null) : DeepLink
    data class MapPoint(val id: String) : DeepLink
    data class Faq(val id: String) : DeepLink

    companion object {
        /** Link-Ziel aus Typ und IDs. */
        fun fromLink(type: String, id: String?, artistId: String?): DeepLink? = when (type) {
            "newsItem" -> id?.let { News(it) }
            "artist" -> id?.let { Artist(it) }
            // Auftritt: den Künstler öffnen, `id` ist der Auftritt.
            "performance" -> artistId?.let { Artist(it, id) }
            "mapPoint" -> id?.let { MapPoint(it) }
            "faqTopic" -> id?.let { Faq(it) }
            else -> null
        }

        /**
         * Externe URL für einen Link, den die App nicht selbst öffnet.
         *
         * `null` heißt: der Link ist bereits aufgelöst, leer, hat keinen erkennbaren Scheme
         * oder ist ein `melbetor://`-Link.
         */
        fun externalUrl(raw: String?, resolved: DeepLink?): String? {
            // An already resolved link or blank input never yields an external URL.
            if (resolved != null || raw.isNullOrBlank()) return null
            val scheme = schemeOf(raw) ?: return null
            return if (scheme == "melbetor") null else raw
        }

        /**
         * Der Scheme eines absoluten URIs nach RFC 3986 §3.1, kleingeschrieben;
         * `null`, wenn keiner erkennbar ist.
         */
        private fun schemeOf(raw: String): String? {
            val colon = raw.indexOf(':')
            // No colon, or a colon at index 0, means no scheme: "x" and ":x" give null.
            if (colon <= 0) return null
            val scheme = raw.substring(0, colon)
            if (!scheme[0].isLetter()) return null
            // After the first letter, only letters, digits, '+', '-' and '.' are allowed.
            if (scheme.any { !it.isLetterOrDigit() && it != '+' && it != '-' && it != '.' }) return null
            return scheme.lowercase()
        }

        fun from(uri: Uri): DeepLink? {
            // Exact, case-sensitive match. Only "melbetor" passes here.
            if (uri.scheme != "melbetor") return null
            // Host ohne Abhängigkeit von der Gerätesprache kleinschreiben.
            val host = uri.host?.lowercase()

            // `inbox` braucht keinen ersten Pfad-Teil.
            if (host == "inbox") return Inbox

            val id = uri.pathSegments.firstOrNull() ?: return null
            return when (host) {
                "news" -> News(id)
                "artist" -> Artist(id, uri.getQueryParameter("performance"))
                "map" -> MapPoint(id)
                "faq" -> Faq(id)
                else -> null
            }
        }

        /**
         * Any exception while parsing yields null.
         */
        fun from(url: String): DeepLink? =
            runCatching { from(Uri.parse(url)) }.getOrNull()
    }
}
