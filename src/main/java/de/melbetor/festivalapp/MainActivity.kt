/*
 * Hosts the app's single activity. Incoming intents, such as shared-place links, deep links and
 * notification taps, become two observable states that MelbeTorRoot consumes. MelbeTorRoot shows
 * the launch screen until the store is ready and a festival-over screen once the store reports
 * that. Otherwise it shows a NavHost whose tabs sit in a bottom NavigationBar or a side
 * NavigationRail, depending on window size. A deep link waits for the navigation graph, navigates
 * once and is cleared, while a shared place keeps its import sheet open until it is dismissed.
 * Sync runs between resume and stop, and push registration starts once content is ready.
 */
package de.melbetor.festivalapp

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.QueueMusic
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.melbetor.festivalapp.data.InboxReadState
import de.melbetor.festivalapp.data.LaunchProgress
import de.melbetor.festivalapp.data.backend.SyncEngine
import de.melbetor.festivalapp.data.model.SharedPlace
import de.melbetor.festivalapp.data.push.PushManager
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.components.LocalOpenLink
import de.melbetor.festivalapp.ui.home.FestivalOverScreen
import de.melbetor.festivalapp.ui.home.HomeScreen
import de.melbetor.festivalapp.ui.home.MyPlanScreen
import de.melbetor.festivalapp.ui.home.NewsDetailScreen
import de.melbetor.festivalapp.ui.home.NewsListScreen
import de.melbetor.festivalapp.ui.inbox.InboxScreen
import de.melbetor.festivalapp.ui.info.InfoCategoryScreen
import de.melbetor.festivalapp.ui.info.InfoDetailScreen
import de.melbetor.festivalapp.ui.info.InfoScreen
import de.melbetor.festivalapp.ui.info.SettingsScreen
import de.melbetor.festivalapp.ui.launch.LaunchScreen
import de.melbetor.festivalapp.ui.lineup.ActDetailScreen
import de.melbetor.festivalapp.ui.lineup.LineUpScreen
import de.melbetor.festivalapp.ui.map.ImportPlaceSheet
import de.melbetor.festivalapp.ui.map.MapScreen
import de.melbetor.festivalapp.ui.map.NoMapPlaceholder
import de.melbetor.festivalapp.ui.theme.MelbeTorTheme
import de.melbetor.festivalapp.util.DebugClock
import de.melbetor.festivalapp.util.DeepLink
import de.melbetor.festivalapp.util.openUrl
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set by handleIntent or on recreation in onCreate, read by MelbeTorRoot, and set back to null
     * when the import sheet is dismissed.
     */
    private val sharedPlace = mutableStateOf<SharedPlace?>(null)
    /**
     * Set by handleIntent and cleared by MelbeTorRoot right after it navigates, so each link is
     * consumed once.
     */
    private val deepLink = mutableStateOf<DeepLink?>(null)

    /**
     * Registered as a field initializer, before the activity is started, as the Activity Result
     * API requires; a denial leaves push unregistered.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted)
                PushManager.fetchAndRegisterToken(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The optional simulatedNow extra goes to DebugClock before any content is set.
        DebugClock.applySimulatedNow(intent?.getStringExtra("simulatedNow"))
        // A recreated activity (rotation, other configuration change) has routed its intent
        // already; only a shared place's sheet, which no saved state keeps, is shown again.
        if (savedInstanceState == null) handleIntent(intent)
        else intent?.data?.let { SharedPlace.from(it) }?.let { sharedPlace.value = it }
        setContent {
            // The store lives in the Application, so a recreated activity gets the same instance
            // and does not reload.
            val store = (application as MelbeTorApp).festivalStore
            CompositionLocalProvider(LocalFestivalStore provides store) {
                MelbeTorTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background,
                    ) {
                        // The activity's own states are passed in, so intents arriving later
                        // through onNewIntent still reach this composition.
                        MelbeTorRoot(
                            sharedPlaceState = sharedPlace,
                            deepLinkState = deepLink,
                            onContentReady = ::registerForPush,
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused activity receives later intents here instead of in onCreate, and they are
        // routed the same way.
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
        // The data URI is tried as a shared place before a deep link, so a URI that matches both
        // opens the sheet.
        intent?.data?.let { uri ->
            SharedPlace.from(uri)?.let {
                sharedPlace.value = it
                // Returning skips the deeplink extra and the inbox fallback below.
                return
            }
            // A URI that matches neither falls through to the deeplink extra.
            DeepLink.from(uri)?.let {
                deepLink.value = it
                return
            }
        }
        // An app-internal link in the extra navigates; anything else goes to DeepLink.externalUrl,
        // and a non-null result opens outside the app.
        val raw = intent?.getStringExtra("deeplink")
        if (raw != null) {
            val link = DeepLink.from(raw)
            if (link != null) {
                deepLink.value = link
            } else DeepLink.externalUrl(raw, link)?.let { openUrl(this, it) }
        } else if (intent?.getStringExtra("notificationId") != null) {
            // A notification with an id but no link still lands on the inbox.
            deepLink.value = DeepLink.Inbox
        }
    }

    /**
     * Called once content is ready. If push is unavailable it does nothing. If notifications are
     * allowed it registers the token at once. Otherwise, on Android 13 or later, it asks for
     * POST_NOTIFICATIONS, and the callback above registers on a grant; on older versions it does
     * nothing.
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


// ---- Navigation ----

private val tabs = listOf(
    TabItem("home", "Start", Icons.Outlined.Home, Icons.Rounded.Home),
    TabItem("lineup", "Line-Up", Icons.AutoMirrored.Outlined.QueueMusic, Icons.AutoMirrored.Rounded.QueueMusic),
    TabItem("map", "Gelände", Icons.Outlined.Map, Icons.Rounded.Map),
    TabItem("info", "Infos", Icons.Outlined.Info, Icons.Rounded.Info),
)

/**
 * Root of the UI. It gates on store readiness and the festival-over check, then builds the tab
 * navigation and consumes pending deep links and shared places.
 */
@Composable
private fun MelbeTorRoot(
    sharedPlaceState: MutableState<SharedPlace?>,
    deepLinkState: MutableState<DeepLink?>,
    onContentReady: () -> Unit,
) {
    val context = LocalContext.current
    val store = LocalFestivalStore.current
    val scope = rememberCoroutineScope()
    // Returning early here means none of the effects below exist yet, so push registration, sync
    // and deep links wait until the store is ready.
    if (!store.isReady) {
        // The progress object is remembered so it survives recomposition during the download. The
        // load starts only from the launch screen's callback, and it runs in the composition
        // scope, which is cancelled when this part leaves composition.
        val progress = remember { LaunchProgress() }
        LaunchScreen(progress = progress, onStartDownload = { scope.launch { loadLaunchData(store, progress) } })
        return
    }

    // Runs once the ready path first composes, whether or not the festival turns out to be over.
    LaunchedEffect(Unit) {
        onContentReady()
        Telemetry.count("app.launch")
    }

    // Minütlich neu auswerten, für das Über-Gate.
    var now by remember { mutableStateOf(Instant.now()) }
    // On each resume, now is refreshed at once so the festival-over gate doesn't lag up to a
    // minute after returning, and sync starts in the composition scope.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        now = Instant.now()
        SyncEngine.start(scope, store)
    }
    // Pairs with the resume effect, so sync runs only while the activity is in the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        SyncEngine.stop()
    }
    // This minute ticker ends with the composition. Example: if the festival ends at 23:00 and the
    // app is open at 22:59:30, the tick at about 23:00:30 switches to the festival-over screen.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now = Instant.now()
        }
    }

    // Returning here comes before the NavHost and the import sheet, so a pending deep link or
    // shared place stays unconsumed while this screen shows.
    if ((store.isFestivalOver(now))) {
        FestivalOverScreen()
        return
    }

    val navController = rememberNavController()
    // The entry is null until the NavHost has set its graph, so currentRoute is null and no tab
    // bar shows at first.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Only the four tab routes show the bar or rail; detail screens such as act or news hide it.
    val isTabRoute = tabs.any { it.route == currentRoute }

    // Maps a DeepLink to a route, URL-encoding ids so that characters like a slash can't split the
    // route. The count is recorded even when a Faq link is ignored because the store has no such
    // topic.
    fun navigate(link: DeepLink) {
        Telemetry.count("deeplink.open")
        when (link) {
            is DeepLink.Artist -> navController.navigate("act/${link.id.encoded()}")
            is DeepLink.Faq -> if (store.infoTopic(link.id) != null) navController.navigate("infoTopic/${link.id.encoded()}")
            is DeepLink.News -> navController.navigate("news/${link.slug.encoded()}")
            is DeepLink.MapPoint -> {
                // The map point id is left in the store before the map tab opens; launchSingleTop
                // keeps a second map copy off the stack.
                store.pendingMapPointId = link.id
                navController.navigate("map") { launchSingleTop = true }
            }
            DeepLink.Inbox -> navController.navigate("inbox") { launchSingleTop = true }
        }
    }

    // Each tab keeps its own back stack. Switching pops to the start destination and saves the
    // state there; switching back restores it. The count is recorded only when the tab was not
    // already selected, but navigation runs either way.
    fun selectTab(tab: TabItem, selected: Boolean) {
        if (!selected) Telemetry.count("tab.${tab.route}")
        navController.navigate(tab.route) {
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // Eingehende Deep-Links navigieren und danach verbrauchen.
    val currentDeepLink = deepLinkState.value
    // Keyed on the link value and cleared after navigating. Clearing changes the key to null,
    // which relaunches the effect, but it then does nothing. The same link arriving again after
    // clearing is handled again. The NavHost sets its graph only when the Scaffold lays out its
    // content, so a link waits for the first back-stack entry rather than navigating without a graph.
    val hasGraph = backStackEntry != null
    LaunchedEffect(currentDeepLink, hasGraph) {
        // Reads the current state value rather than the captured key, so the newest link is the
        // one navigated.
        if (hasGraph) deepLinkState.value?.let {
            navigate(it)
            deepLinkState.value = null
        }
    }

    // Links öffnen: eigene Deep-Links appintern, alle anderen extern.
    val openLink = remember(context) {
        { url: String -> DeepLink.from(url)?.let { navigate(it) } ?: openUrl(context, url) }
    }

    // Ab Tablet-Breite oder bei geringer Höhe NavigationRail statt unterer Leiste.
    val configuration = LocalConfiguration.current
    // Examples: a phone in landscape at 800×360 dp gets the rail because its width is at least
    // 600; one in portrait at 400×800 dp gets the bottom bar.
    val useRail = configuration.screenWidthDp >= 600 || configuration.screenHeightDp < 480

    // Screens below reach openLink through LocalOpenLink, so an internal deep link navigates
    // within the app and any other URL opens outside it.
    CompositionLocalProvider(LocalOpenLink provides openLink) {
    // With zero content insets, the padding passed to the content reserves only the bottom bar's
    // space.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            if (isTabRoute && !useRail) {
                NavigationBar {
                    tabs.forEach { tab ->
                        val selected = currentRoute == tab.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = { selectTab(tab, selected) },
                            icon = {
                                Icon(
                                    imageVector = if (selected) tab.selectedIcon else tab.icon,
                                    contentDescription = tab.label,
                                )
                            },
                            label = { TabLabel(tab.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Row(Modifier.fillMaxSize().padding(padding)) {
        if (isTabRoute && useRail) {
            // The rail sits in the Row to the left of the NavHost; the weighted Column centres the
            // tab items vertically.
            NavigationRail {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    tabs.forEach { tab ->
                        val selected = currentRoute == tab.route
                        NavigationRailItem(
                            selected = selected,
                            onClick = { selectTab(tab, selected) },
                            icon = {
                                Icon(
                                    imageVector = if (selected) tab.selectedIcon else tab.icon,
                                    contentDescription = tab.label,
                                )
                            },
                            label = { TabLabel(tab.label) },
                        )
                    }
                }
            }
        }
        // The NavHost takes the width the rail leaves and is clipped to its bounds, so destination
        // transitions don't draw over the rail.
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.weight(1f).fillMaxHeight().clipToBounds(),
        ) {
            composable("home") {
                HomeScreen(
                    onOpenNews = { navController.navigate("news/${it.encoded()}") },
                    onOpenAllNews = { navController.navigate("newsList") },
                    onOpenAct = { navController.navigate("act/${it.encoded()}") },
                    onOpenInbox = { navController.navigate("inbox") },
                    onOpenMyPlan = { navController.navigate("myPlan") },
                )
            }
            composable("lineup") {
                LineUpScreen(onOpenAct = { navController.navigate("act/${it.encoded()}") })
            }
            composable("map") {
                // The config is loaded once while this destination stays composed. A failing load
                // or a blank image URL leads to the placeholder.
                val showMap = remember {
                    val map = runCatching { de.melbetor.festivalapp.data.AppConfig.load().map }.getOrNull()
                    // Ohne Kartenbild-URL ist die Karte nicht einsatzfähig.
                    if (map?.imageUrl?.isNotBlank() == true) map else null
                }
                if (showMap != null) MapScreen(map = showMap) else NoMapPlaceholder()
            }
            composable("info") {
                InfoScreen(
                    onOpenCategory = { navController.navigate("infoCategory/${it.encoded()}") },
                    onOpenTopic = { navController.navigate("infoTopic/${it.encoded()}") },
                    onOpenSettings = { navController.navigate("settings") },
                )
            }
            composable("newsList") {
                NewsListScreen(
                    onOpenNews = { navController.navigate("news/${it.encoded()}") },
                    onBack = { navController.popBackStack() },
                )
            }
            composable("myPlan") {
                MyPlanScreen(
                    onOpenAct = { navController.navigate("act/${it.encoded()}") },
                    onBack = { navController.popBackStack() },
                )
            }
            composable("inbox") {
                // Inbox links go through navigate, so they get the same telemetry count and Faq
                // topic check as incoming deep links.
                InboxScreen(
                    onOpenLink = { navigate(it) },
                    onBack = { navController.popBackStack() },
                )
            }
            // The argument is decoded back from its encoded form; a missing argument becomes an
            // empty id.
            composable("news/{id}") { entry ->
                val id = entry.arguments?.getString("id")?.decoded().orEmpty()
                NewsDetailScreen(newsId = id) { navController.popBackStack() }
            }
            composable("act/{artistId}") { entry ->
                val id = entry.arguments?.getString("artistId")?.decoded().orEmpty()
                ActDetailScreen(artistId = id) { navController.popBackStack() }
            }
            composable("infoCategory/{id}") { entry ->
                val id = entry.arguments?.getString("id")?.decoded().orEmpty()
                InfoCategoryScreen(
                    categoryId = id,
                    onOpenTopic = { navController.navigate("infoTopic/${it.encoded()}") },
                    onBack = { navController.popBackStack() },
                )
            }
            composable("infoTopic/{id}") { entry ->
                val id = entry.arguments?.getString("id")?.decoded().orEmpty()
                InfoDetailScreen(topicId = id) { navController.popBackStack() }
            }
            composable("settings") {
                SettingsScreen { navController.popBackStack() }
            }
        }
        }
    }
    }

    // Per Teilen empfangener Kartenpunkt.
    sharedPlaceState.value?.let { place ->
        ImportPlaceSheet(place = place) { sharedPlaceState.value = null }
    }
}

/** Tab-Label: einzeilig, bei Überlänge mit Auslassungspunkten. */
@Composable
private fun TabLabel(text: String) {
    Text(
        text = text,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Form encoding; for example "a b/c" becomes "a+b%2Fc", which stays a single route segment.
 */
private fun String.encoded(): String = URLEncoder.encode(this, "UTF-8")
/**
 * Reverses encoded() for the route arguments read in the NavHost.
 */
private fun String.decoded(): String = URLDecoder.decode(this, "UTF-8")
