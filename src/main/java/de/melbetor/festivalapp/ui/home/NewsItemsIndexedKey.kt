/*
 * Maps a list index to a lazy-list key by calling key with the index and its news item.
 */
package de.melbetor.festivalapp.ui.home

import de.melbetor.festivalapp.data.model.NewsItem

class NewsItemsIndexedKey(
    private val key: (Int, NewsItem) -> Any,
    private val items: List<NewsItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
