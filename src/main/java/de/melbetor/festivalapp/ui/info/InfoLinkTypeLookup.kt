package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoLink

// Maps a list index to the content type of the item at that position.
private class InfoLinkTypeLookup(
    private val contentType: (InfoLink) -> Any?,
    private val items: List<InfoLink>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = invokeAt(index)

    private fun invokeAt(
        index: Int,
    ): Any? {
        // Null is a valid content type; items that share a type can reuse each other's
        // compositions.
        return contentType(items[index])
    }
}
