package de.melbetor.festivalapp.ui.home

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.ui.components.LocalOpenLink
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsScreensTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val activity = ComposeHostActivity()
    @get:Rule(order = 2) val compose = createComposeRule()

    @Test
    fun unreadMarkInTheList_andAnArticleWithAWorkingInTextLink() {
        // Only news published after the install can be unread: one item comes in later.
        host.edit("news.json", "2026-11-20T09:00:00Z" to hoursFromNow(1))
        val opened = mutableListOf<String>()
        compose.show(host.loadedStore()) {
            var open by remember { mutableStateOf<String?>(null) }
            CompositionLocalProvider(LocalOpenLink provides { opened += it }) {
                val id = open
                if (id == null) NewsListScreen(onOpenNews = { open = it }, onBack = {})
                else NewsDetailScreen(id) { open = null }
            }
        }
        val unread = hasContentDescription("Ungelesen", substring = true)
        assertEquals(1, compose.onAllNodes(unread).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Ungelesen, ", substring = true)
            .assert(hasContentDescription("Das Line-up ist komplett", substring = true))
            .performClick()

        compose.onNodeWithText("alles über sie auf", substring = true).performFirstLinkClick()
        assertEquals(listOf("melbetor://artist/a1"), opened)

        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("Alle News").assertExists()
        assertEquals(0, compose.onAllNodes(unread).fetchSemanticsNodes().size)
    }
}
