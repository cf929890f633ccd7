/*
 * Tracks which inbox messages were read, as a Compose-observable set of ids mirrored to shared
 * preferences. A message is unread only if it was sent after the first-launch instant from
 * AppInstall and its id is not in the set. Earlier messages therefore never count as unread.
 * initialize must run first; before that the set stays empty and persist writes nothing. Each
 * loaded message list prunes the set once it grows past the threshold.
 */
package de.melbetor.festivalapp.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit

import de.melbetor.festivalapp.data.model.InboxMessage

import java.time.Instant

object InboxReadState {
    private const val READ_IDS_KEY = "melbetor.inbox.readIds"
    private const val PRUNE_THRESHOLD = 200

    private var prefs: SharedPreferences? = null
    var readIds: Set<String> by mutableStateOf(emptySet())
        private set

    fun initialize(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences("melbetor", Context.MODE_PRIVATE)
        reload()
    }

    fun reload() {
        readIds = prefs?.getStringSet(READ_IDS_KEY, emptySet())?.toSet().orEmpty()
    }

    val baseline: Instant
        get() = AppInstall.firstLaunchedAt

    fun isUnread(message: InboxMessage): Boolean =
        message.sentAt.isAfter(baseline) && !readIds.contains(message.id)

    fun unreadCount(messages: List<InboxMessage>): Int = messages.count(::isUnread)

    fun markRead(id: String) {
        if (readIds.contains(id)) {
            return
        }
        readIds = readIds + id
        persist()
    }

    fun noteLoaded(messages: List<InboxMessage>) {
        prune(messages)
    }

    // Drops read ids of messages that are no longer delivered once the set grows large.
    private fun prune(messages: List<InboxMessage>) {
        // An empty list skips pruning; intersecting with it would erase every read mark.
        if (readIds.size <= PRUNE_THRESHOLD || messages.isEmpty()) {
            return
        }
        val live = messages.map { it.id }.toHashSet()
        readIds = readIds.intersect(live)
        persist()
    }

    private fun persist() {
        prefs?.edit { putStringSet(READ_IDS_KEY, readIds) }
    }
}
