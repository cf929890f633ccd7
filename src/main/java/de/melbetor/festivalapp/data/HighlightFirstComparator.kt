/*
 * Orders artist groups by isHighlight in reverse natural order; for a Boolean this puts
 * highlighted groups first.
 */
package de.melbetor.festivalapp.data

import de.melbetor.festivalapp.data.model.ArtistGroup

private class HighlightFirstComparator : Comparator<ArtistGroup> {
    override fun compare(left: ArtistGroup, right: ArtistGroup): Int =
        right.isHighlight.compareTo(left.isHighlight)
}
