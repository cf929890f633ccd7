package de.melbetor.festivalapp.ui.home

import de.melbetor.festivalapp.data.model.TimetableEntry

class LiveItemsIndexedContentType(
    private val items: List<TimetableEntry>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        // Returning null puts every row under the same content type.
        return null
    }
}
