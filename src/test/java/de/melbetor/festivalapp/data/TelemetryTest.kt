package de.melbetor.festivalapp.data

import android.app.Application
import de.melbetor.festivalapp.data.telemetry.Telemetry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelemetryTest {
    @get:Rule val host = StandInHost()

    /** Every (name, count) the stand-in received, in arrival order. */
    private fun arrived(): List<Pair<String, Int>> =
        host.stub.recorded(BackendStub.TELEMETRY_EVENTS).flatMap { body ->
            Json.parseToJsonElement(body).jsonObject["events"]!!.jsonArray.map {
                it.jsonObject["name"]!!.jsonPrimitive.content to it.jsonObject["count"]!!.jsonPrimitive.int
            }
        }

    @Test
    fun countsArriveAtTheStandIn_andAreNotSentWhenDisabled() {
        Telemetry.count("app.launch")
        Telemetry.count("app.launch")
        Telemetry.flush()
        assertTrue(host.await { arrived().isNotEmpty() })
        assertEquals(listOf("app.launch" to 2), arrived())

        Telemetry.setEnabled(false)
        Telemetry.count("map.open")
        Telemetry.flush()
        Telemetry.setEnabled(true)
        Telemetry.count("news.open")
        // Flushed until the next count arrives; the one counted while disabled never does.
        assertTrue(host.await { Telemetry.flush(); arrived().size >= 2 })
        assertEquals(listOf("app.launch" to 2, "news.open" to 1), arrived())
    }
}
