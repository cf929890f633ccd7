/*
 * A function that ignores its argument and always returns null.
 */
package de.melbetor.festivalapp.ui.info

object SearchResultsNullKeyA : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
