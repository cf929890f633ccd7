package de.melbetor.festivalapp.data.backend

import java.net.URI

/**
 * Ursprung der Backend-API. Jeder Build nutzt den festen Live-Host.
 */
object BackendConfig {
    const val LIVE_URL = "https://festival-backend.example"
    const val LOCAL_URL = "http://10.0.2.2:4000" // Android-Emulator → Host-localhost

    val baseUrl: String get() = LIVE_URL

    private val localOverrideUrl: String?
        get() {
            val override = "".trim()
            return override.takeIf { it.isValidUrl() }
        }

    private fun String.isValidUrl(): Boolean {
        if (!startsWith("http://") && !startsWith("https://")) return false
        return try { URI(this).host != null } catch (_: Throwable) { false }
    }

    /**
     * Media-URL auflösen: relative Pfade (z. B. `/media/logo.png`) werden an die
     * Basis-URL gehängt; absolute Links bleiben wie sie sind.
     */
    fun mediaUrl(ref: String?): String? {
        val value = ref
        if (value.isNullOrEmpty()) return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        return "${baseUrl.trimEnd('/')}/${value.trimStart('/')}"
    }
}
