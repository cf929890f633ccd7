package de.melbetor.festivalapp.widget

import android.app.Application
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import de.melbetor.festivalapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetLayoutTest {
    @Test
    fun widgetLayoutInflatesWithPinnedIds() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val root = LayoutInflater.from(context).inflate(R.layout.widget_next_favorite, null) as ViewGroup
        assertEquals(R.id.widget_root, root.id)
        val ids = listOf(R.id.widget_headline, R.id.widget_artist, R.id.widget_detail, R.id.widget_countdown)
        assertEquals(ids, (0 until root.childCount).map { root.getChildAt(it).id })
        assertTrue(ids.all { root.findViewById<TextView>(it) != null })
    }
}
