package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoLink

// Maps a list index to the key of the item at that position.
private class InfoLinkKeyLookup(
    private val key: (InfoLink) -> Any,
    private val items: List<InfoLink>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = invokeAt(index)

    private fun invokeAt(
        index: Int,
    ): Any {
        // Throws for an out-of-range index; keys must stay unique across items in the list.
        return key(items[index])
    }
}
