/*
 * Renders the home-screen widget from the single snapshot that WidgetBridge stores. onUpdate
 * builds one RemoteViews per widget id: headline, artist, start time with stage, and a countdown,
 * or placeholder texts when no snapshot exists. Tapping the root opens MainActivity, with a
 * deeplink extra when the snapshot has an artist id. The countdown is computed only when the views
 * are built, so it stays fixed until the next update broadcast.
 */
package de.melbetor.festivalapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.R
import de.melbetor.festivalapp.data.model.Festival

import java.time.Duration
import java.time.Instant

/**
 * Zeigt den nächsten Favoriten-Auftritt aus dem Snapshot, den [WidgetBridge] in den
 * SharedPreferences ablegt, als klassisches RemoteViews-AppWidget.
 */
class NextFavoriteWidgetReceiver : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Views are rebuilt for each id, but all of them read the same snapshot, so every placed
        // widget shows the same content.
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, buildViews(context))
    }

    private fun buildViews(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_next_favorite)
        val snap = WidgetBridge.read(context)

        if (snap == null) {
            views.setTextViewText(R.id.widget_headline, "Kein Favorit")
            views.setTextViewText(R.id.widget_artist, "Merke dir Acts im Line-up")
            views.setTextViewText(R.id.widget_detail, "")
            views.setTextViewText(R.id.widget_countdown, "")
        } else {
            // The value becomes negative once the start has passed, for example start 20:00 and
            // now 20:05 gives minus 5 minutes, which shows "LÄUFT GERADE" and "jetzt". The
            // snapshot holds no end time, so this state lasts until sync writes a new snapshot.
            val remaining = Duration.between(Instant.now(), snap.start)
            val started = remaining.isNegative
            views.setTextViewText(R.id.widget_headline, if (started) "LÄUFT GERADE" else "NÄCHSTER FAVORIT")
            views.setTextViewText(R.id.widget_artist, snap.artist)
            val time = Festival.timeFormatter.format(snap.start)
            // The stage is empty when WidgetBridge found no matching stage, and then only the time
            // is shown.
            views.setTextViewText(R.id.widget_detail, if (snap.stage.isNotEmpty()) "$time · ${snap.stage}" else time)
            views.setTextViewText(R.id.widget_countdown, countdownText(remaining))
        }

        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (snap != null && snap.artistId.isNotEmpty()) putExtra("deeplink", "melbetor://artist/${snap.artistId}")
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent, and
        // the latest extras replace earlier ones.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        return views
    }

    private fun countdownText(until: Duration): String = when {
        until.isNegative -> "jetzt"
        // For 125 minutes left, toHours is 2 and 125 % 60 is 5, giving "in 2 Std. 5 Min.". A
        // non-negative value under one minute falls through to "gleich".
        until.toHours() > 0 -> "in ${until.toHours()} Std. ${until.toMinutes() % 60} Min."
        until.toMinutes() > 0 -> "in ${until.toMinutes()} Min."
        else -> "gleich"
    }
}
