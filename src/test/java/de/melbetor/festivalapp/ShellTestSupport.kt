package de.melbetor.festivalapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.LaunchProgress
import de.melbetor.festivalapp.data.backend.BackendConfig
import de.melbetor.festivalapp.data.push.PushManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.push.PushService

/** Backend and push stand-ins for one test; the app reads their addresses on each request. */
class StandIns : ExternalResource() {
    lateinit var backend: BackendStub
    lateinit var push: PushService

    override fun before() {
        backend = BackendStub.start()
        push = PushService()
        System.setProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY, backend.baseUrl)
        System.setProperty(PushManager.SERVICE_URL_PROPERTY, push.url)
    }

    override fun after() {
        System.clearProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY)
        System.clearProperty(PushManager.SERVICE_URL_PROPERTY)
        backend.stop()
        push.close()
    }
}

val app: MelbeTorApp get() = ApplicationProvider.getApplicationContext()

/** Polls [condition], letting the main looper run in between (answers arrive from other threads). */
fun await(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The launch screen's first-launch download, run as the app runs it, before any screen shows. */
fun loadedStore(): FestivalStore {
    val store = app.festivalStore
    val job = MainScope().launch { loadLaunchData(store, LaunchProgress()) }
    await("first-launch load") { job.isCompleted }
    check(store.isReady) { "store not ready after the first-launch load" }
    return store
}

fun mainIntent(link: String? = null, vararg extras: Pair<String, String>): Intent =
    Intent(app, MainActivity::class.java).apply {
        link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) }
        extras.forEach { (key, value) -> putExtra(key, value) }
    }

/** A node showing [text], ignoring the spaces around it (e.g. "  Jetzt herunterladen" beside an icon). */
fun shows(text: String) = SemanticsMatcher("shows \"$text\"") { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.trim() == text } ||
        node.config.getOrNull(SemanticsProperties.EditableText)?.text?.trim() == text
}

fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodes(shows(text)).fetchSemanticsNodes().isNotEmpty() }
