/*
 * Renders the topic at position i as a row whose click reports the topic's id through onOpenTopic.
 */
package de.melbetor.festivalapp.ui.info

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.melbetor.festivalapp.data.model.InfoTopic

@Composable
private fun InfoTopicItem(
    scope: LazyItemScope,
    i: Int,
    items: List<InfoTopic>,
    onOpenTopic: (String) -> Unit,
) {
    val topic = items[i]
    // Recreated only when the callback or the topic changes, which keeps the handler stable across
    // recompositions.
    val onClick = remember(onOpenTopic, topic) {
        OpenTopicAction(
            onOpenTopic = onOpenTopic,
            topic = topic
        )
    }

    InfoTopicRow(topic, onClick)
}
