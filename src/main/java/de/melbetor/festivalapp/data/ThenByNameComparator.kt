/*
 * Breaks ties of a primary string order with the strings' natural, case-sensitive order, so
 * equally ranked names sort alphabetically.
 */
package de.melbetor.festivalapp.data

private class ThenByNameComparator(
    private val primary: Comparator<String>,
) : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        val first = primary.compare(left, right)
        return if (first != 0) first else left.compareTo(right)
    }
}
