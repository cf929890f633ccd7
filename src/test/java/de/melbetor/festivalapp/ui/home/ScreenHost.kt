package de.melbetor.festivalapp.ui.home

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.LaunchProgress
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.loadLaunchData
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.theme.MelbeTorTheme
import java.io.File
import java.time.Instant
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Makes the compose rule's host activity, which the app's manifest does not list, startable. */
class ComposeHostActivity : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** Replaces text in one of the stand-in's content files (each old text must be there). */
fun StandInHost.edit(file: String, vararg replacements: Pair<String, String>) {
    val f = File(content, file)
    var text = f.readText()
    for ((old, new) in replacements) {
        check(old in text) { "$old not in $file" }
        text = text.replace(old, new)
    }
    f.writeText(text)
}

/** The store filled by the first-launch download from the stand-in, as the launch screen does. */
fun StandInHost.loadedStore(): FestivalStore =
    FestivalStore(app).also { store -> drive { loadLaunchData(store, LaunchProgress()) } }

/** An ISO instant [hours] from now (negative: in the past). */
fun hoursFromNow(hours: Long): String = Instant.now().plusSeconds(hours * 3600).toString()

/** Shows [content] in the app theme with [store] provided, as the activity does. */
fun ComposeContentTestRule.show(store: FestivalStore, content: @Composable () -> Unit) =
    setContent {
        MelbeTorTheme { CompositionLocalProvider(LocalFestivalStore provides store, content = content) }
    }
