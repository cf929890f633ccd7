/*
 * Draws one row of a lazy list of live timetable entries at a given index. It marks in the changed
 * flags whether the item scope and index differ from the last call, lets the composer skip the row
 * when nothing changed, and otherwise draws ActRow with a remembered click handler that hands the
 * entry's artistId to onOpenAct. That handler is rebuilt only when onOpenAct or the entry instance
 * changes.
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

import de.melbetor.festivalapp.data.model.TimetableEntry

// Renders one act row and remembers its click handler per entry.
@OptIn(InternalComposeApi::class)
class LiveActRowItem(
    private val items: List<TimetableEntry>,
    private val onOpenAct: (String) -> Unit,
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
            // With neither 0b0110 bit set, the scope's state is unknown, so the composer decides:
            // 0b0100 for changed, 0b0010 for unchanged.
            if (changed and 0b0110 == 0) {
                changed = changed or if (composer.changed(this)) 0b0100 else 0b0010
            }

            // The index uses bits 0b0011_0000 likewise; a first call with changed 0 and both
            // values new ends with 0b0010_0100.
            if (changed and 0b0011_0000 == 0) {
                changed = changed or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
            }

            // For 0b0010_0100 the masked value is 0, not 0b1001_0010, so the row is drawn.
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
                val entry = items[index]
                composer.startReplaceGroup(-762344950)
                sourceInformation(composer, "CN(entry)*141@6633L29,141@6601L62:HomeScreen.kt#l6s6l")
                sourceInformationMarkerStart(composer, 1776524536, "CC(remember):HomeScreen.kt#9igjgp")
                val invalid = composer.changed(onOpenAct) or composer.changedInstance(entry)
                var onClick = composer.rememberedValue()
                // Composer.Empty means nothing was remembered yet, as on the first composition.
                if (invalid || onClick === Composer.Empty) {
                    onClick = { onOpenAct(entry.artistId) }
                    composer.updateRememberedValue(onClick)
                }
                sourceInformationMarkerEnd(composer)
                // ActRow is composable: it is run through a composable lambda, which takes the
                // composer and the changed flags.
                @Suppress("UNCHECKED_CAST")
                val row: @Composable () -> Unit = { ActRow(entry, onClick as () -> Unit) }
                @Suppress("UNCHECKED_CAST")
                (row as Any as (Composer, Int) -> Unit)(composer, 0)
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping leaves the row's previous output in place.
                composer.skipToGroupEnd()
            }
        }
    }
}
