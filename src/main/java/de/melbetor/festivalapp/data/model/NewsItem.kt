/*
 * Immutable news entry with text, publish time and links.
 */
package de.melbetor.festivalapp.data.model

import java.time.Instant

data class NewsItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val dateText: String,
    val publishedAt: Instant,
    val teaser: String,
    val imageUrl: String?,
    val articleUrl: String,
) {
    /**
     * Replaces every "/medium/" with "/large/"; null if imageUrl is null.
     */
    val largeImageUrl: String?
        get() = imageUrl?.replace("/medium/", "/large/")
}
