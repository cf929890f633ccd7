/*
 * Groups six section caches that share one Context. clearAll deletes each section file and then
 * removes older cache files that used a different naming scheme.
 */
package de.melbetor.festivalapp.data.backend

import android.content.Context

import java.io.File

/**
 * Sammlung aller Sektions-Caches + Entfernen älterer Cache-Dateien.
 */
class SectionCaches(private val context: Context) {
    val map = SectionCache(context, "map")
    val program = SectionCache(context, "program")
    val settings = SectionCache(context, "settings")
    val faq = SectionCache(context, "faq")
    val news = SectionCache(context, "news")
    val notifications = SectionCache(context, "notifications")

    /**
     * A new list is built on every access, always in the same order.
     */
    val all: List<SectionCache> get() = listOf(map, program, settings, faq, news, notifications)

    fun clearAll() {
        all.forEach { it.clear() }
        clearLegacyFiles()
    }

    /** Alte Cache-Dateien entfernen. */
    fun clearLegacyFiles() {
        // Each delete has its own runCatching, so one failure doesn't stop the rest; files that
        // are already gone are skipped without error.
        listOf(
            "melbetor-content-v1.json",
            "melbetor-content-map-v1.json",
            "melbetor-faq-v1.json",
            "melbetor-news-v1.json",
        ).forEach { name ->
            runCatching { File(context.filesDir, name).delete() }
        }
    }
}
