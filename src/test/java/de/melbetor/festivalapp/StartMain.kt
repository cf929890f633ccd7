package de.melbetor.festivalapp

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.melbetor.festivalapp.data.backend.BackendConfig
import de.melbetor.festivalapp.data.push.PushManager
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import de.melbetor.festivalapp.stubs.calendar.CalendarStandInProvider
import stubs.backend.BackendStub
import stubs.push.PushService

/**
 * The start: does the host's part under Robolectric. Starts the backend and push stand-ins, points
 * the app at them, launches MelbeTorApp and MainActivity, taps the given texts in order and after
 * each step prints the visible texts and saves a screenshot under target/start/.
 *
 * Arguments (program arguments, or one string `-Dstart.args=...` with ';' between the parts): an optional link first (melbetor://... or an
 * external URL, delivered as the intent's data), `key=value` intent extras (deeplink,
 * notificationId, simulatedNow), then the texts to tap.
 */
object StartMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val out = File(System.getProperty(OUT) ?: "target/start")
        // Removes the step files of an earlier run so a shorter run leaves none behind; listFiles
        // gives null when the folder is absent, and then nothing happens.
        out.listFiles { f -> f.name.startsWith("step-") }?.forEach { it.delete() }
        val backend = BackendStub.start(recordDir = File(out, "backend-records"))
        val push = PushService()
        System.setProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY, backend.baseUrl)
        System.setProperty(PushManager.SERVICE_URL_PROPERTY, push.url)
        // JUnitCore instantiates StartRun itself, so the arguments travel in a property joined by
        // ';'. A tap text containing ';' is therefore split in two.
        if (args.isNotEmpty()) System.setProperty(ARGS, args.joinToString(";"))
        println("backend stand-in ${backend.baseUrl}, push stand-in ${push.url}")
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        backend.stop()
        push.close()
        // Ends the process with 0 if StartRun passed and 1 if it failed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** What to open and tap, one string with ';' between the parts (`-Dstart.args=...`). */
    const val ARGS = "start.args"
    /**
     * Output folder; target/start when unset.
     */
    const val OUT = "start.out"
}

/** The run itself (not matched by Surefire's default includes). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val parts = System.getProperty(StartMain.ARGS).orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        // Only the first part can be the link, and only if it looks like scheme:something with no
        // spaces.
        val link = parts.firstOrNull()?.takeIf { Regex("[A-Za-z][A-Za-z0-9+.-]*:\\S+").matches(it) }
        val rest = if (link != null) parts.drop(1) else parts
        // Any part shaped like identifier=… is an extra, split at the first '=' ("a=b=c" gives key
        // a, value "b=c"); everything else is a tap text.
        val isExtra = Regex("[A-Za-z_][A-Za-z0-9_]*=.*")
        val extras = rest.filter { isExtra.matches(it) }.map { it.substringBefore('=') to it.substringAfter('=') }
        val taps = rest.filterNot { isExtra.matches(it) }

        // The device's calendar provider, with one calendar, for "add to calendar".
        Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY)
        // One primary calendar named "Privat", so "add to calendar" has a target.
        ApplicationProvider.getApplicationContext<MelbeTorApp>().contentResolver.insert(
            CalendarContract.Calendars.CONTENT_URI,
            ContentValues().apply { put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Privat"); put(CalendarContract.Calendars.IS_PRIMARY, 1) },
        )
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.action = Intent.ACTION_VIEW
        link?.let { intent.data = Uri.parse(it) }
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        ActivityScenario.launch<MainActivity>(intent).use {
            show(0, "start" + (link?.let { " $it" } ?: ""))
            taps.forEachIndexed { i, text ->
                val clickable = compose.onAllNodes(shows(text) and hasClickAction()).fetchSemanticsNodes()
                val node = if (clickable.isNotEmpty()) compose.onAllNodes(shows(text) and hasClickAction())[0]
                else compose.onAllNodes(shows(text), useUnmergedTree = true)[0]
                node.performClick()
                // The launch is step 0; the taps are steps 1 to n.
                show(i + 1, "tap \"$text\"")
            }
        }
    }

    /** Lets the app settle (network answers arrive on other threads), then prints and saves. */
    private fun show(step: Int, label: String) {
        var last = emptyList<String>()
        var stable = 0
        val until = System.currentTimeMillis() + 60_000
        // Every 500 ms the loop idles compose and compares the visible texts; six equal readings
        // in a row (about 3 s without change) end it, as does the 60 s limit, after which the last
        // reading is printed anyway.
        while (stable < 6 && System.currentTimeMillis() < until) {
            Thread.sleep(500)
            compose.waitForIdle()
            val now = visibleTexts()
            if (now == last) stable++ else stable = 0
            last = now
        }
        println("== step $step: $label")
        last.forEach { println("   $it") }
        val roots = compose.onAllNodes(isRoot())
        // Each compose root gets its own screenshot: the first is step-N.png and later roots, such
        // as dialogs, are step-N-r.png.
        roots.fetchSemanticsNodes().indices.forEach { r ->
            val file = File(System.getProperty(StartMain.OUT) ?: "target/start", "step-$step" + (if (r > 0) "-$r" else "") + ".png")
            file.parentFile.mkdirs()
            val bitmap = roots[r].captureToImage().asAndroidBitmap()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   screenshot ${file.path}")
        }
    }

    /**
     * hasText with an empty substring matches every node carrying text; only placed nodes with a
     * non-zero size are kept.
     */
    private fun visibleTexts(): List<String> =
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .filter { node ->
                val b = node.boundsInRoot
                // Keeps only nodes whose bounds overlap the root, so fully scrolled-off items are
                // left out.
                val root = node.layoutInfo.coordinates.findRootCoordinates().size
                node.layoutInfo.isPlaced && b.width > 0 && b.height > 0 &&
                    b.right > 0 && b.bottom > 0 && b.left < root.width && b.top < root.height
            }
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .map { it.trim() }.filter { it.isNotEmpty() }
}
