/*
 * Orders artist groups by a primary comparator and breaks its ties by comparing the artist names;
 * the name comparator runs only when the primary one returns zero.
 */
package de.melbetor.festivalapp.data

import de.melbetor.festivalapp.data.model.ArtistGroup

private class ThenByArtistComparator(
    private val primary: Comparator<ArtistGroup>,
    private val byArtist: Comparator<String>,
) : Comparator<ArtistGroup> {
    override fun compare(left: ArtistGroup, right: ArtistGroup): Int {
        val first = primary.compare(left, right)
        return if (first != 0) first else byArtist.compare(left.artist, right.artist)
    }
}
