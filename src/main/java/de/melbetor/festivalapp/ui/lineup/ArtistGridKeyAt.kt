/*
 * Maps a grid index to the key of the item at it.
 */
package de.melbetor.festivalapp.ui.lineup

private class ArtistGridKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
