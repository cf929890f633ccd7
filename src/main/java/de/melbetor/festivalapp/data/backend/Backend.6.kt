package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.ContentLink
import de.melbetor.festivalapp.data.model.InfoTopic
import kotlinx.serialization.Serializable

object Backend {

    /**
     * Defaults let payloads without the optional fields still decode.
     */
    @Serializable
    data class FaqTopicDto(
        val id: String,
        val title: String,
        val icon: String,
        val keywords: String = "",
        val body: String = "",
        val categoryId: String? = null,
        val sourceUrl: String? = null,
        val links: List<ContentLinkDto>? = null,
    ) {
        /**
         * Only id, title, icon and keywords carry over; body, categoryId, sourceUrl and links are
         * dropped here.
         */
        val asInfoTopic: InfoTopic get() = InfoTopic(id, title, icon, keywords)

        // Links that cannot be turned into a model are skipped.
        val contentLinks: List<ContentLink> get() = (links ?: emptyList()).mapNotNull { it.asModel }
    }
}
