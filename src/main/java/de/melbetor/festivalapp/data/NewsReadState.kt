package de.melbetor.festivalapp.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit

import de.melbetor.festivalapp.data.model.NewsItem

import java.time.Instant

/**
 * Lokaler Lesestatus für News.
 *
 * Gemerkt werden die gelesenen IDs + Baseline (erste Installation). Beiträge
 * **vor** der Baseline zählen nie als ungelesen. Kein Push — nur UI-Signal.
 */
object NewsReadState {
    private const val READ_IDS_KEY = "melbetor.news.readIds"
    private const val PRUNE_THRESHOLD = 200

    private var prefs: SharedPreferences? = null

    /** Observable gelesene IDs (reaktiv für die UI). */
    private val readIdsState = mutableStateOf<Set<String>>(emptySet())
    val readIds: Set<String> get() = readIdsState.value

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("melbetor", Context.MODE_PRIVATE)
        reload()
    }

    fun reload() {
        readIdsState.value = prefs?.getStringSet(READ_IDS_KEY, emptySet())?.toSet() ?: emptySet()
    }

    /** Baseline = erste Installation (vor dieser Zeit erschienene News nie als ungelesen). */
    val baseline: Instant get() = AppInstall.firstLaunchedAt

    fun isUnread(item: NewsItem): Boolean =
        item.publishedAt.isAfter(baseline) && item.id !in readIds

    fun unreadCount(items: List<NewsItem>): Int = items.count { isUnread(it) }

    fun markRead(slug: String) {
        if (readIds.contains(slug)) return
        readIdsState.value = readIds + slug
        persist()
    }

    /**
     * Nach einem erfolgreichen Abruf: verwaiste IDs räumen (bei großem Bestand),
     * damit die gespeicherte Menge nicht unbegrenzt wächst.
     */
    fun noteLoaded(items: List<NewsItem>) {
        pruneIfNeeded(items)
    }

    private fun pruneIfNeeded(items: List<NewsItem>) {
        if (readIds.size <= PRUNE_THRESHOLD) return
        if (items.isEmpty()) return

        val valid = items.map { it.id }.toSet()
        readIdsState.value = readIds.intersect(valid)
        persist()
    }

    private fun persist() {
        prefs?.edit { putStringSet(READ_IDS_KEY, readIds) }
    }
}
