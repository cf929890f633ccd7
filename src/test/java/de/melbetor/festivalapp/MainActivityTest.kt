package de.melbetor.festivalapp

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.data.InboxReadState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    private fun tabSelected(label: String) =
        compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty()

    private fun launch(intent: Intent = mainIntent(), block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(intent).use(block)

    @Test
    fun freshStartDownloadsIntoTheStartTab() = launch {
        compose.awaitText("Jetzt herunterladen")
        compose.onNode(shows("Jetzt herunterladen")).performClick()
        compose.waitUntil(30_000) { tabSelected("Start") }
        assertTrue(app.festivalStore.isReady)
    }

    @Test
    fun tabsSwitch() {
        loadedStore()
        launch {
            compose.waitUntil(10_000) { tabSelected("Start") }
            for (tab in listOf("Line-Up", "Gelände", "Infos", "Start")) {
                compose.onNode(hasText(tab) and androidx.compose.ui.test.hasClickAction()).performClick()
                compose.waitUntil(10_000) { tabSelected(tab) }
            }
        }
    }

    @Test
    fun linksOpenTheirTargets() {
        val store = loadedStore()
        val act = store.timetable.first()
        val news = store.news.first()
        val topic = (store.faqCategories.flatMap { it.topics } + store.faqUncategorized).first()
        // Detail pages show their title and no tab bar.
        val details = listOf(
            "melbetor://artist/${act.artistId}" to act.artist,
            "melbetor://news/${news.id}" to news.title,
            "melbetor://faq/${topic.id}" to topic.title,
            "melbetor://inbox" to "Nachrichten",
        )
        for ((link, title) in details) launch(mainIntent(link)) {
            compose.awaitText(title)
            compose.onNodeWithText("Start").assertDoesNotExist()
        }
        val point = store.mapPoints.first()
        launch(mainIntent("melbetor://map/${point.id}")) { compose.waitUntil(10_000) { tabSelected("Gelände") } }
        // An FAQ link to an unknown topic does not navigate.
        launch(mainIntent("melbetor://faq/no-such-topic")) {
            compose.waitUntil(10_000) { tabSelected("Start") }
            compose.waitForIdle()
            assertTrue(tabSelected("Start"))
        }
        // A deeplink extra that is no app link opens as an external URL.
        launch(mainIntent(null, "deeplink" to "https://tickets.example/shop")) {
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://tickets.example/shop", opened.dataString)
            // A rotation recreates the activity; the link is not opened a second time.
            it.recreate()
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { i -> i.action == Intent.ACTION_VIEW })
        }
    }

    @Test
    fun notificationTapMarksReadAndOpensInbox() {
        val message = loadedStore().inbox.first()
        launch(mainIntent(null, "notificationId" to message.id)) {
            compose.awaitText("Nachrichten")
            assertTrue(message.id in InboxReadState.readIds)
        }
    }

    @Test
    fun pushRegistersOnceNotificationsAreAllowed() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        loadedStore()
        launch { scenario ->
            compose.waitUntil(10_000) { tabSelected("Start") }
            scenario.onActivity { activity ->
                val request = shadowOf(activity as Activity).lastRequestedPermission
                assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
                assertTrue(standIns.backend.recorded(BackendStub.PUSH_REGISTER).isEmpty())
                notifications.setNotificationsEnabled(true)
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED),
                )
            }
            await("push registration") { standIns.backend.recorded(BackendStub.PUSH_REGISTER).isNotEmpty() }
            val token = standIns.push.issued.single().token
            assertTrue(standIns.backend.recorded(BackendStub.PUSH_REGISTER).single().contains(token))
        }
    }

    @Test
    fun telemetryAndCrashReachTheBackend() {
        loadedStore()
        launch { compose.waitUntil(10_000) { tabSelected("Start") } }
        // Stopping the activity flushes the launch count.
        await("telemetry events") {
            standIns.backend.recorded(BackendStub.TELEMETRY_EVENTS).any { "app.launch" in it }
        }
        // A crash is recorded by the handler, and sent on the next start.
        val platform = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            app.onCreate()
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom at the stage"))
            Thread.sleep(1000) // lets the start's own (empty) diagnostics upload finish
            app.onCreate()
            await("crash diagnostic") {
                standIns.backend.recorded(BackendStub.TELEMETRY_DIAGNOSTICS).any { "boom at the stage" in it }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform)
        }
    }
}
