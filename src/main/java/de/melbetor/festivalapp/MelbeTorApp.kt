package de.melbetor.festivalapp

import android.app.Application
import coil.Coil
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import de.melbetor.festivalapp.data.AppInstall
import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.InboxReadState
import de.melbetor.festivalapp.data.NewsReadState
import de.melbetor.festivalapp.data.backend.ApiClient
import de.melbetor.festivalapp.data.backend.SyncEngine
import de.melbetor.festivalapp.data.map.VenuePlanStore
import de.melbetor.festivalapp.data.notifications.FavoriteReminders
import de.melbetor.festivalapp.data.push.PushManager
import de.melbetor.festivalapp.data.telemetry.CrashHandler
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.widget.WidgetBridge
import java.io.File

/**
 * Set only in onCreate; reading it earlier throws.
 */
class MelbeTorApp : Application() {
    lateinit var festivalStore: FestivalStore
        private set

    override fun onCreate() {
        super.onCreate()
        // First: telemetry and the crash handler, before anything else can throw.
        Telemetry.initialize(this)
        CrashHandler.install(this)
        // Backend client and sync engine, before the store is created.
        ApiClient.initialize(this)
        SyncEngine.initialize(this)
        VenuePlanStore.initialize(this)
        PushManager.initialize(this)
        // SVG decoding plus caches of 20% of memory and 256 MiB on disk (256 × 1024 × 1024 =
        // 268,435,456 bytes). Cache headers are ignored, so cached images are reused regardless of
        // server expiry.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components { add(SvgDecoder.Factory()) }
                .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.20).build() }
                .diskCache {
                    DiskCache.Builder()
                        .directory(File(cacheDir, "image_cache"))
                        .maxSizeBytes(256L * 1024 * 1024)
                        .build()
                }
                .respectCacheHeaders(false)
                .build(),
        )
        // Before the store is created: stamp the install marker (see AppInstall).
        FavoriteReminders.initialize(this)
        AppInstall.initialize(this)
        AppInstall.stampIfNeeded()
        // Read-state stores before the store.
        InboxReadState.initialize(this)
        NewsReadState.initialize(this)
        festivalStore = FestivalStore(this)
        // Every favorites change resyncs the reminders and the home-screen widget.
        festivalStore.favoritesDidChange = {
            festivalStore.favoriteEntries().let { current ->
                FavoriteReminders.resync(current, festivalStore.stages)
                // Reminders and widget receive the same snapshot of favorites.
                WidgetBridge.sync(this, current, festivalStore.stages)
            }
        }
        // Runs once at startup, so reminders and widget match the stored favorites even before any
        // change.
        festivalStore.favoritesDidChange?.invoke()
        // Ship queued events on process start.
        Telemetry.flush()
        Telemetry.flushDiagnostics()
    }
}
