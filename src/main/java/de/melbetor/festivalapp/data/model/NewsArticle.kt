/*
 * Pairs a news item with its body paragraphs and optional links.
 */
package de.melbetor.festivalapp.data.model

data class NewsArticle(
    val item: NewsItem,
    val paragraphs: List<String>,
    val links: List<ContentLink> = emptyList(),
)
