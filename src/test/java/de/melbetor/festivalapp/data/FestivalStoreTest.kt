/*
 * Checks the data layer end to end against the BackendStub that StandInHost starts. In the first
 * test, loadLaunchData fills a FestivalStore, downloads images and the venue plan, and writes one
 * JSON cache per section; a second store, built after the stub has stopped, must then show the
 * same data. In the second test, a store is bootstrapped and synced once with nothing changed;
 * then the news file in the stub's content copy is bumped, and the next sync must request only
 * that section.
 */
package de.melbetor.festivalapp.data

import android.app.Application
import de.melbetor.festivalapp.data.backend.SyncEngine
import de.melbetor.festivalapp.data.map.VenuePlanStore
import de.melbetor.festivalapp.loadLaunchData
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FestivalStoreTest {
    /**
     * before() runs ahead of each test, so every test gets a fresh content copy, a stub on a new
     * port and freshly initialized singletons.
     */
    @get:Rule val host = StandInHost()

    @Test
    fun firstLaunchFillsStoreAndCaches_andANewStoreReadsTheCaches() {
        val store = FestivalStore(host.app)
        assertFalse(store.isReady)
        val progress = LaunchProgress()
        // drive keeps idling the main looper while the load runs on IO; if the load takes over 60
        // s, drive cancels it and fails.
        host.drive { loadLaunchData(store, progress) }

        assertNull(progress.failureMessage)
        assertTrue(store.isReady)
        assertEquals(1.0, progress.fractionCompleted, 1e-9)
        assertTrue(progress.imagesTotal > 0)
        assertEquals(progress.imagesTotal, progress.imagesLoaded)
        assertTrue(host.stub.requests.any { it.startsWith("GET /media/") })
        assertEquals(9, store.timetable.size)
        assertEquals(3, store.faqCategories.size)
        assertEquals(4, store.news.size)
        assertEquals(4, store.inbox.size)
        // Newest first: each adjacent pair must have a sentAt no earlier than the next one's, and
        // equal times pass.
        assertTrue(store.inbox.zipWithNext().all { (a, b) -> a.sentAt >= b.sentAt })
        assertEquals(3, store.sponsors.size)
        assertEquals(10, store.mapPoints.size)
        for (section in listOf("map", "program", "settings", "faq", "news", "notifications")) {
            // The section name doubles as the assertion message, so a failure names the missing
            // cache file.
            assertTrue(section, File(host.app.filesDir, "melbetor-section-$section-v1.json").exists())
        }
        // The venue plan came down with the load and decodes into features and labels.
        val plan = VenuePlanStore.plan!!
        assertEquals("2027.1", plan.version)
        assertTrue(plan.featureCount > 0)
        assertTrue(plan.labels.isNotEmpty())

        // A restart without network renders from the caches, FAQ included.
        host.stub.stop()
        val again = FestivalStore(host.app)
        assertTrue(again.isReady)
        assertEquals(store.timetable, again.timetable)
        assertEquals(store.faqCategories, again.faqCategories)
        assertEquals(store.faqTopicBodies, again.faqTopicBodies)
        assertEquals(store.inbox, again.inbox)
    }

    @Test
    fun syncAfterOneSectionMovedFetchesOnlyThatSection() {
        val store = FestivalStore(host.app)
        host.drive { store.bootstrap() }
        val scope = CoroutineScope(Dispatchers.IO)
        // syncNow returns false while nothing differs from what bootstrap loaded, and true once a
        // section has moved.
        assertFalse(host.drive { SyncEngine.syncNow(scope, store, immediate = true) })

        val news = File(host.content, "news.json")
        // replaceFirst only touches the first "version": 1, which must be the section's own
        // version; the title change lets the test see that new content arrived.
        news.writeText(
            news.readText()
                .replaceFirst("\"version\": 1", "\"version\": 2")
                .replace("Das Line-up ist komplett", "Line-up komplett!"),
        )
        val before = host.stub.requests.size
        assertTrue(host.drive { SyncEngine.syncNow(scope, store, immediate = true) })

        val fetched = host.stub.requests.drop(before).filter { it.startsWith("GET /api/content/") }
        // Exactly one content request is allowed: fetching any other section, or news twice,
        // fails.
        assertEquals(listOf("GET /api/content/news"), fetched)
        assertTrue(store.news.any { it.title == "Line-up komplett!" })
        assertTrue(File(host.app.filesDir, "melbetor-section-news-v1.json").readText().contains("Line-up komplett!"))
    }
}
