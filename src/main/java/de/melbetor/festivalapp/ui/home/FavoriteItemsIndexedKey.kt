/*
 * Turns a list index into a lazy-list key by calling key with the index and the entry at it.
 */
package de.melbetor.festivalapp.ui.home

import de.melbetor.festivalapp.data.model.TimetableEntry

class FavoriteItemsIndexedKey(
    private val key: (Int, TimetableEntry) -> Any,
    private val items: List<TimetableEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
