/*
 * Checks that the next-favourite widget, rendered under Robolectric, first shows the no-favourite
 * headline and then the earliest upcoming favourite once favourites are toggled in the loaded
 * store.
 */
package de.melbetor.festivalapp.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import de.melbetor.festivalapp.R
import de.melbetor.festivalapp.StandIns
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.await
import de.melbetor.festivalapp.loadedStore
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NextFavoriteWidgetTest {
    @get:Rule val standIns = StandIns()

    @Test
    fun showsNextFavouriteOrNone() {
        val store = loadedStore()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(NextFavoriteWidgetReceiver::class.java, R.layout.widget_next_favorite)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        assertEquals("Kein Favorit", text(R.id.widget_headline))

        // Entries without a start count as Instant.MIN and drop out; the ascending sort makes
        // upcoming[0] the earliest, and at least two entries are needed.
        val upcoming = store.timetable.filter { (it.start ?: Instant.MIN) > Instant.now() }.sortedBy { it.start }
        // The later entry is favourited first, so the widget must pick the earliest favourite
        // rather than the most recently toggled one.
        store.toggleFavorite(upcoming[1])
        store.toggleFavorite(upcoming[0])
        // The widget refreshes asynchronously, so this polls until the artist text matches instead
        // of reading it at once.
        await("widget update") { text(R.id.widget_artist) == upcoming[0].artist }
        assertEquals("NÄCHSTER FAVORIT", text(R.id.widget_headline))
    }
}
