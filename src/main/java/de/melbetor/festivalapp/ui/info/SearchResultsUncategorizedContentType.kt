/*
 * Turns a per-item content-type function into an index-based one: it looks up the topic at that
 * index and passes it in.
 */
package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoTopic

class SearchResultsUncategorizedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<InfoTopic>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
