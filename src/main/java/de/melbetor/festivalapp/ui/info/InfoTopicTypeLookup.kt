package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoTopic

// Maps a list index to the content type of the item at that position.
private class InfoTopicTypeLookup(
    private val contentType: (InfoTopic) -> Any?,
    private val items: List<InfoTopic>,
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
