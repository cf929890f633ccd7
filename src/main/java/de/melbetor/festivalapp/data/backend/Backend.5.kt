package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.InfoCategory
import kotlinx.serialization.Serializable

object Backend {
    @Serializable
    data class FaqCategoryDto(
        val id: String,
        val title: String,
        val icon: String,
        val topics: List<FaqTopicDto> = emptyList(),
    ) {
        /**
         * Rebuilds the InfoCategory on every read, converting topics in order.
         */
        val asInfoCategory: InfoCategory
            get() = InfoCategory(
                id,
                title,
                icon,
                topics.map { it.asInfoTopic },
            )
    }

    /**
     * Absent fields decode to empty lists and version 0, so a sparse response still parses.
     */
    @Serializable
    data class FaqResponseDto(
        val categories: List<FaqCategoryDto> = emptyList(),
        val uncategorized: List<FaqTopicDto> = emptyList(),
        val version: Int = 0,
    )
}
