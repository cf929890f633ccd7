/*
 * Describes a link from content to an app screen or external address: Kind.from maps raw kind
 * strings, and url turns the kind plus ids into a route string.
 */
package de.melbetor.festivalapp.data.model

/** Verweis aus Inhalten auf ein Ziel in der App oder eine externe Adresse. */
data class ContentLink(
    val kind: Kind,
    val targetId: String? = null,
    /** Nur für [Kind.PERFORMANCE]. */
    val artistId: String? = null,
    val externalUrl: String? = null,
    val label: String,
) {
    enum class Kind {
        ARTIST, PERFORMANCE, FAQ_TOPIC, NEWS_ITEM, MAP_POINT, URL;

        companion object {
            /**
             * Unknown strings return null rather than a default, unlike AreaType.from.
             */
            fun from(raw: String): Kind? = when (raw) {
                "artist" -> ARTIST; "performance" -> PERFORMANCE
                "faqTopic" -> FAQ_TOPIC; "newsItem" -> NEWS_ITEM
                "mapPoint" -> MAP_POINT; "url" -> URL
                else -> null
            }
        }
    }

    /** App-interne Routen-URI, bei [Kind.URL] die externe Adresse. */
    val url: String?
        get() = when (kind) {
            Kind.ARTIST -> targetId?.let { "melbetor://artist/$it" }
            Kind.PERFORMANCE -> artistId?.let {
                val q = targetId?.let { id -> "?performance=$id" } ?: ""
                "melbetor://artist/$it$q"
            }
            Kind.FAQ_TOPIC -> targetId?.let { "melbetor://faq/$it" }
            Kind.NEWS_ITEM -> targetId?.let { "melbetor://news/$it" }
            Kind.MAP_POINT -> targetId?.let { "melbetor://map/$it" }
            Kind.URL -> externalUrl
        }
}
