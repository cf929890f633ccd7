/*
 * Turns a per-topic key function into an index-based one by reading the topic at that index.
 */
package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoTopic

class SearchResultsUncategorizedKey(
    private val key: (Any?) -> Any?,
    private val items: List<InfoTopic>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
