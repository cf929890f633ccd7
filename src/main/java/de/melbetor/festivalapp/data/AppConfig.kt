package de.melbetor.festivalapp.data

import java.util.Properties

/**
 * Settings that ship with the app, read from the `app-config.properties` resource.
 */
class AppConfig(val map: MapSettings) {
    /** The map tab's setting; a blank [imageUrl] means the app has no venue map. */
    class MapSettings(val imageUrl: String)

    companion object {
        private const val RESOURCE = "/app-config.properties"

        /** Reads the bundled settings; a missing resource or key gives blank values. */
        fun load(): AppConfig {
            val props = Properties()
            AppConfig::class.java.getResourceAsStream(RESOURCE)?.reader(Charsets.UTF_8)?.use { props.load(it) }
            return AppConfig(MapSettings(imageUrl = props.getProperty("map.imageUrl").orEmpty().trim()))
        }
    }
}
