package de.melbetor.festivalapp.ui.info

import de.melbetor.festivalapp.data.model.InfoTopic

// Default content type: every item maps to null.
private object InfoTopicNullMapping : (InfoTopic) -> Nothing? {
    /**
     * Returning null for every topic places them all in one content-type group.
     */
    override fun invoke(topic: InfoTopic): Nothing? = null
}
