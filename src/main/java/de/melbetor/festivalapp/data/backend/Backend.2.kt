package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

object Backend {
    // Bundles the manifest data together with the content of every section.
    @Serializable
    data class Bootstrap(
        val version: Int,
        val sections: Manifest.Sections,
        val poll: Manifest.Poll? = null,
        val map: MapContent,
        val program: ProgramContent,
        val settings: SettingsContent,
        val faq: FaqResponseDto,
        val news: NewsContent,
        val notifications: NotificationsContent = NotificationsContent(),
    ) {
        /**
         * Built fresh on every read from version, sections and poll; having no backing field, it
         * is left out of serialization.
         */
        val manifest: Manifest
            get() = Manifest(version = version, sections = sections, poll = poll)
    }
}
