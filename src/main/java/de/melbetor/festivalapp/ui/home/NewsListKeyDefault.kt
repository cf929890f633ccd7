/*
 * Returns null for every argument, so no key is supplied.
 */
package de.melbetor.festivalapp.ui.home

object NewsListKeyDefault : Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? = null
}
