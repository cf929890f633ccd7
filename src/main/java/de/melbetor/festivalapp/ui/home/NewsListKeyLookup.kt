/*
 * Maps a list index to a key by applying the given function to that item.
 */
package de.melbetor.festivalapp.ui.home

class NewsListKeyLookup(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
