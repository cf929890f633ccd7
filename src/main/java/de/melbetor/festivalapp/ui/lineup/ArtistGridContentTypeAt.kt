/*
 * Looks up the item at a grid index and returns its content type.
 */
package de.melbetor.festivalapp.ui.lineup

private class ArtistGridContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
