/*
 * Picks the next relevant favorite performance, stores it as one snapshot in private
 * SharedPreferences, and notifies the widget. sync writes or clears the keys, then sends
 * ACTION_APPWIDGET_UPDATE to every placed widget. NextFavoriteWidgetReceiver then calls read while
 * it builds its views. read returns null unless an artist and a positive start are stored, so a
 * cleared store makes the widget show its placeholder.
 */
package de.melbetor.festivalapp.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry

import java.time.Instant

/**
 * Schnittstelle für das Startbildschirm-Widget. Die App schreibt genau einen Snapshot
 * (nächster Favoriten-Auftritt) in SharedPreferences und fordert Widget-Updates an.
 */
internal object WidgetBridge {

    private const val KEY_ARTIST = "artist"
    private const val KEY_STAGE = "stage"
    private const val KEY_START = "start"
    private const val KEY_ARTIST_ID = "artistId"

    /** Ermittelt den nächsten noch nicht beendeten Favoriten-Auftritt, schreibt (oder leert) den Snapshot und stößt ein Widget-Update an. */
    fun sync(context: Context, favorites: List<TimetableEntry>, stages: List<Stage>) {
        val now = Instant.now()
        // Keeps entries whose end, or start when the end is null, lies after now. Entries with
        // neither are compared as Instant.MIN and dropped. The earliest start wins, and a null
        // start sorts last as Instant.MAX.
        val next = favorites
            .filter { (it.end ?: it.start ?: Instant.MIN) > now }
            .minByOrNull { it.start ?: Instant.MAX }

        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // If the chosen entry has no start, it cannot be shown, so the store is cleared just as
        // when no favorite remains.
        if (next == null || next.start == null) {
            editor.clear()
        } else {
            editor.putString(KEY_ARTIST, next.artist)
            // The stage is stored as an empty string when no stage has the entry's stageId.
            editor.putString(KEY_STAGE, stages.firstOrNull { it.id == next.stageId }?.name ?: "")
            // The start is stored as epoch milliseconds. read treats values of 0 or less as
            // absent.
            editor.putLong(KEY_START, next.start.toEpochMilli())
            editor.putString(KEY_ARTIST_ID, next.artistId)
        }
        // apply updates the in-memory preferences at once, so a read in the same process after the
        // broadcast sees the new values.
        editor.apply()

        // Widget zur Aktualisierung anstoßen.
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, NextFavoriteWidgetReceiver::class.java))
        // The broadcast is skipped when no widget of this provider is placed.
        if (ids.isNotEmpty()) {
            val update = Intent(context, NextFavoriteWidgetReceiver::class.java)
                .apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
            context.sendBroadcast(update)
        }
    }

    /** Liest den Snapshot; null, wenn keiner gespeichert ist. */
    internal fun read(context: Context): Snapshot? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing artist means no snapshot, which is the state after clear.
        val artist = prefs.getString(KEY_ARTIST, null) ?: return null
        val startMs = prefs.getLong(KEY_START, 0L)
        if (startMs <= 0L) return null
        return Snapshot(
            artist = artist,
            stage = prefs.getString(KEY_STAGE, "") ?: "",
            start = Instant.ofEpochMilli(startMs),
            artistId = prefs.getString(KEY_ARTIST_ID, "") ?: "",
        )
    }

    data class Snapshot(val artist: String, val stage: String, val start: Instant, val artistId: String)

    private const val PREFS = "melbetor.widget"
}
