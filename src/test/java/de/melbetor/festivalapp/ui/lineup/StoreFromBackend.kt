package de.melbetor.festivalapp.ui.lineup

import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.backend.BackendConfig
import de.melbetor.festivalapp.loadedStore
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.rules.ExternalResource
import stubs.backend.BackendStub

/**
 * The app's own FestivalStore, filled by its first-launch download from the backend stand-in serving the
 * sample content; [extraActs] (JSON timetable entries) are appended to a copy of program.json.
 */
class StoreFromBackend(private val extraActs: List<String> = emptyList()) : ExternalResource() {
    private lateinit var backend: BackendStub
    lateinit var store: FestivalStore

    override fun before() {
        var dir = BackendStub.DEFAULT_CONTENT_DIR
        if (extraActs.isNotEmpty()) {
            val copy = Files.createTempDirectory("content").toFile()
            dir.copyRecursively(copy)
            val file = File(copy, "program.json")
            val program = Json.parseToJsonElement(file.readText()).jsonObject
            val acts = program.getValue("timetable").jsonArray + extraActs.map { Json.parseToJsonElement(it) }
            file.writeText(JsonObject(program + ("timetable" to JsonArray(acts))).toString())
            dir = copy
        }
        backend = BackendStub.start(contentDir = dir)
        System.setProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY, backend.baseUrl)
        // The launch screen's first-launch download, so MainActivity opens on the tabs.
        store = loadedStore()
    }

    override fun after() {
        System.clearProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY)
        backend.stop()
    }
}
