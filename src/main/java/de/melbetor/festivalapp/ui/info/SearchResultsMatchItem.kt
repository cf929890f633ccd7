/*
 * Draws one matching topic row of a lazy list by index and reports clicks on it through
 * onOpenTopic.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.melbetor.festivalapp.data.model.InfoTopic

class SearchResultsMatchItem(
    private val items: List<InfoTopic>,
    private val onOpenTopic: (InfoTopic) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val topic = items[index]
        // The click lambda captures the topic read here, so the callback gets the row that was
        // drawn.
        InfoTopicRow(topic = topic, onClick = { onOpenTopic(topic) })
    }
}
