/*
 * Zero-argument handler that, when invoked, passes the held topic's id to onOpenTopic.
 */
package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoTopic

private class OpenSearchMatchTopicAction(
    private val onOpenTopic: (String) -> Unit,
    private val topic: InfoTopic,
) : () -> Unit {
    override fun invoke() {
        onOpenTopic(topic.id)
    }
}
