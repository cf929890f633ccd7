package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.ArtistLink
import de.melbetor.festivalapp.data.model.InfoLink
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable

object Backend {
    /**
     * Always renders in Berlin time with German day-month order, whatever the device zone; 'Uhr'
     * is literal text.
     */
    private val newsDateFormatter = DateTimeFormatter
        .ofPattern("dd.MM.yyyy, HH:mm 'Uhr'", Locale.GERMANY)
        .withZone(ZoneId.of("Europe/Berlin"))

    /** null wenn das Datum fehlt oder nicht parsierbar ist. */
    fun parseDate(s: String?): Instant? =
        s?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * JSON may omit imageUrl and isAsset; the other fields are required.
     */
    @Serializable
    data class AppLinkDto(
        val id: String,
        val kind: String,
        val title: String,
        val icon: String,
        val url: String,
        val imageUrl: String? = null,
        val isAsset: Boolean = false,
    ) {
        /**
         * kind is dropped here, and imageUrl passes through BackendConfig.mediaUrl first.
         */
        val asModel: InfoLink
            get() = InfoLink(id, title, icon, url, BackendConfig.mediaUrl(imageUrl), isAsset)
    }

    @Serializable
    data class ArtistLinkDto(
        val kind: String,
        val url: String,
        val label: String? = null,
    ) {
        val asModel: ArtistLink
            get() = ArtistLink(kind, url, label)
    }

}
