/*
 * Draws one news card of a lazy list at a given index. It records in the changed flags whether the
 * item scope and index differ from before and lets the composer skip the card when nothing
 * changed. Otherwise it asks the store whether the item is unread and draws NewsCard with that
 * flag and a remembered click handler that passes the item's id to onOpenNews. The handler is
 * rebuilt only when onOpenNews or the item instance changes.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.model.NewsItem

// Renders one news card with its unread state and remembers its click handler per item.
@OptIn(InternalComposeApi::class)
class NewsCardItem(
    private val items: List<NewsItem>,
    private val store: FestivalStore,
    private val onOpenNews: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var changed = changed
        scope.run {
            // When neither 0b0110 bit is set, the scope's state is unknown, so the composer is
            // asked: 0b0100 means changed and 0b0010 means unchanged.
            if (changed and 0b0110 == 0) {
                changed = changed or if (composer.changed(this)) 0b0100 else 0b0010
            }

            // The index uses bits 0b0011_0000 the same way; a first call with changed 0 and both
            // values new gives 0b0010_0100.
            if (changed and 0b0011_0000 == 0) {
                changed = changed or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
            }

            // For 0b0010_0100 the masked value is 0, not 0b1001_0010, so the card is drawn.
            if (composer.shouldExecute(changed and 0b1001_0011 != 0b1001_0010, changed and 0b0001)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        2039820996,
                        changed,
                        -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                    )
                }

                // Throws when index lies outside items.
                val item = items[index]
                composer.startReplaceGroup(-652695206)
                sourceInformation(composer, "CN(item)*170@7959L23,167@7801L208:HomeScreen.kt#l6s6l")
                // Read on each executed call rather than remembered, so the card shows the store's
                // current answer.
                val isNewsUnread = store.isNewsItemUnread(item)
                sourceInformationMarkerStart(composer, 1225876176, "CC(remember):HomeScreen.kt#9igjgp")
                val invalid = composer.changed(onOpenNews) or composer.changedInstance(item)
                var onClick = composer.rememberedValue()
                // Composer.Empty means no value was remembered yet, as on the first composition.
                if (invalid || onClick === Composer.Empty) {
                    onClick = { onOpenNews(item.id) }
                    composer.updateRememberedValue(onClick)
                }
                sourceInformationMarkerEnd(composer)
                // NewsCard is composable: it is run through a composable lambda, which takes the
                // composer and the changed flags.
                @Suppress("UNCHECKED_CAST")
                val card: @Composable () -> Unit = { NewsCard(item, isNewsUnread, onClick as () -> Unit) }
                @Suppress("UNCHECKED_CAST")
                (card as Any as (Composer, Int) -> Unit)(composer, 0)
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping keeps the card's previous output.
                composer.skipToGroupEnd()
            }
        }
    }
}
