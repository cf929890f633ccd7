/*
 * Turns a per-category key function into an index-based one by reading the category at that index.
 */
package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoCategory

class SearchResultsCategoryKey(
    private val key: (Any?) -> Any?,
    private val items: List<InfoCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
