package de.melbetor.festivalapp.ui.home

import de.melbetor.festivalapp.data.model.NewsItem

class NewsItemsIndexedContentType(
    private val items: List<NewsItem>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        // Returning null puts every card under the same content type.
        return null
    }
}
