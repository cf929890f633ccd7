/*
 * Orders genre names by their count, highest first; a name missing from the map sorts last.
 */
package de.melbetor.festivalapp.data

private class GenreCountDescendingComparator(
    private val counts: Map<String, Int>,
) : Comparator<String> {
    override fun compare(left: String, right: String): Int =
        compareValues(counts[right], counts[left])
}
