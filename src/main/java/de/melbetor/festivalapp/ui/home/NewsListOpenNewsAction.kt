/*
 * A click action that, when invoked, passes the captured news item's id to the open-news callback.
 */
package de.melbetor.festivalapp.ui.home

import de.melbetor.festivalapp.data.model.NewsItem

private class NewsListOpenNewsAction(
  private val onOpenNews: Function1<String, Unit>,
  private val item: NewsItem,
) : Function0<Unit> {
  override fun invoke() {
    onOpenNews(item.id)
  }
}
