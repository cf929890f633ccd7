package de.melbetor.festivalapp

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import de.melbetor.festivalapp.data.InboxReadState
import de.melbetor.festivalapp.data.model.SharedPlace
import de.melbetor.festivalapp.data.push.PushManager
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.theme.MelbeTorTheme
import de.melbetor.festivalapp.util.DebugClock
import de.melbetor.festivalapp.util.DeepLink
import de.melbetor.festivalapp.util.openUrl

class MainActivity : ComponentActivity() {
    private val sharedPlace = mutableStateOf<SharedPlace?>(null)
    private val deepLink = mutableStateOf<DeepLink?>(null)

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. A denial leaves push unregistered.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted)
                PushManager.fetchAndRegisterToken(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Applied before routing and composition, so the first frame already sees the simulated
        // time. The extra may be absent, which passes null.
        DebugClock.applySimulatedNow(intent?.getStringExtra("simulatedNow"))
        handleIntent(intent)
        setContent {
            val store = (application as MelbeTorApp).festivalStore
            CompositionLocalProvider(LocalFestivalStore provides store) {
                MelbeTorTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        MelbeTorRoot(
                            sharedPlace = sharedPlace,
                            deepLink = deepLink,
                            onRegisterPush = ::registerForPush,
                        )
                    }
                }
            }
        }
    }

    /**
     * A link delivered to the running activity is routed the same way. The state change recomposes
     * the existing content.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStop() {
        super.onStop()
        // Flush pending telemetry when the app goes to the background.
        Telemetry.flush()
    }

    /** Routes an incoming intent: a shared-place link opens the place sheet; any other URI is
     * parsed as a DeepLink for internal navigation; a `deeplink` extra that is no DeepLink
     * opens as an external URL. */
    private fun handleIntent(intent: Intent?) {
        // A notification tap carries its id; opening it marks it read before routing anywhere.
        intent?.getStringExtra("notificationId")?.let { InboxReadState.markRead(it) }
        // A shared-place link is tried first, so a URI matching both forms opens the place sheet.
        // A URI matching neither falls through to the extra.
        intent?.data?.let { uri ->
            SharedPlace.from(uri)?.let {
                sharedPlace.value = it
                return
            }
            DeepLink.from(uri)?.let {
                deepLink.value = it
                return
            }
        }
        // Reached only when the data URI was absent or did not route.
        val raw = intent?.getStringExtra("deeplink")
        if (raw != null) {
            val link = DeepLink.from(raw)
            if (link != null) {
                deepLink.value = link
            } else DeepLink.externalUrl(raw)?.let { openUrl(this, it) }
        } else if (intent?.getStringExtra("notificationId") != null) {
            // A notification with an id but no link still lands on the inbox.
            deepLink.value = DeepLink.Inbox
        }
    }

    /**
     * Does nothing when push is unavailable. Below Android 13 there is no runtime notification
     * permission, so disabled notifications are left as they are.
     */
    fun registerForPush() {
        if (!PushManager.isAvailable()) return
        if (PushManager.notificationsAllowed(this)) {
            PushManager.fetchAndRegisterToken(this)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
