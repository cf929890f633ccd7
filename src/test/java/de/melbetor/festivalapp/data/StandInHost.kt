package de.melbetor.festivalapp.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.melbetor.festivalapp.data.backend.ApiClient
import de.melbetor.festivalapp.data.backend.BackendConfig
import de.melbetor.festivalapp.data.backend.SyncEngine
import de.melbetor.festivalapp.data.map.VenuePlanStore
import de.melbetor.festivalapp.data.telemetry.Telemetry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/**
 * Test host for the data layer: the backend stand-in on a free port, serving a copy of the sample
 * content, the app pointed at it, and the singletons initialized the way MelbeTorApp does.
 */
class StandInHost : ExternalResource() {
    private val tmp = TemporaryFolder()
    lateinit var app: Application
    lateinit var content: File
    lateinit var stub: BackendStub

    override fun before() {
        tmp.create()
        content = tmp.newFolder("content")
        BackendStub.DEFAULT_CONTENT_DIR.copyRecursively(content)
        stub = BackendStub.start(contentDir = content)
        System.setProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY, stub.baseUrl)
        app = ApplicationProvider.getApplicationContext()
        Telemetry.initialize(app)
        ApiClient.initialize(app)
        SyncEngine.initialize(app)
        VenuePlanStore.initialize(app)
        AppInstall.initialize(app)
        InboxReadState.initialize(app)
        NewsReadState.initialize(app)
    }

    override fun after() {
        stub.stop()
        System.clearProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY)
        tmp.delete()
    }

    /** Runs [block] off the main thread while the main looper keeps turning (Coil hops to Main). */
    fun <T> drive(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async(block = block)
        val deadline = System.currentTimeMillis() + 60_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(job.isCompleted) { job.cancel(); "timed out" }
        return runBlocking { job.await() }
    }

    /** Waits up to 10 s for [condition], turning the main looper meanwhile. */
    fun await(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }
}
