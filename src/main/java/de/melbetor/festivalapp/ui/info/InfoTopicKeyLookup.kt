package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoTopic

// Maps a list index to the key of the item at that position.
private class InfoTopicKeyLookup(
    private val key: (InfoTopic) -> Any,
    private val items: List<InfoTopic>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = invokeAt(index)

    private fun invokeAt(
        index: Int,
    ): Any {
        // Throws for an out-of-range index; keys must stay unique across items in the list.
        return key(items[index])
    }
}
