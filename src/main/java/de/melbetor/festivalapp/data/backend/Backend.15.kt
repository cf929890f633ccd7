package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.ContentLink
import de.melbetor.festivalapp.data.model.NewsItem
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

object Backend {

    /**
     * Formats the parsed publishedAt for display in asNewsItem. When parseDate returns null, the
     * display date is an empty string and the instant falls back to Instant.EPOCH.
     */
    private val newsDateFormatter: DateTimeFormatter

    // ──────────────────────────────────────────────────────────────────────────
    // Wire-level shapes
    // ──────────────────────────────────────────────────────────────────────────

    @Serializable
    data class NewsDto(
        val id: String,
        val slug: String,
        val title: String,
        val subtitle: String,
        val teaser: String,
        val body: String,
        val imageUrl: String? = null,
        val articleUrl: String? = null,
        val publishedAt: String,
        val links: List<ContentLinkDto>? = null,
    ) {
        /**
         * A missing links array yields an empty list, and entries whose asModel is null are
         * dropped.
         */
        val contentLinks: List<ContentLink>
            get() = links.orEmpty().mapNotNull { it.asModel }

        /** Splits the body by single newlines into trimmed, non-empty display paragraphs. */
        val paragraphs: List<String>
            get() = body.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

        /** Projects this DTO onto the feature-facing [NewsItem] — formatted date,
         *  media URL, and a fallback news link. */
        val asNewsItem: NewsItem
            get() = NewsItem(
                slug,
                title,
                subtitle,
                parseDate(publishedAt)?.let { newsDateFormatter.format(it) } ?: "",
                parseDate(publishedAt) ?: Instant.EPOCH,
                teaser,
                BackendConfig.mediaUrl(imageUrl),
                articleUrl ?: "https://www.festival.example/news",
            )
    }

    /**
     * Because body and data have defaults, payloads may omit them and still deserialize. Only id,
     * title and sentAt are required.
     */
    @Serializable
    data class NotificationDto(
        val id: String,
        val title: String,
        val body: String = "",
        val sentAt: String,
        val data: PushDataDto? = null,
    )

}
