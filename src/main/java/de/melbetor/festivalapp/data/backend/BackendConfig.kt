package de.melbetor.festivalapp.data.backend

import java.net.URI

/**
 * Ursprung der Backend-API. Jeder Build nutzt den festen Live-Host, außer die
 * System-Property [LOCAL_OVERRIDE_PROPERTY] nennt eine gültige URL (z. B. ein Backend auf diesem Rechner).
 */
object BackendConfig {
    const val LIVE_URL = "https://festival-backend.example"
    const val LOCAL_URL = "http://10.0.2.2:4000" // Android-Emulator → Host-localhost

    const val LOCAL_OVERRIDE_PROPERTY = "melbetor.backendUrl"

    val baseUrl: String get() = localOverrideUrl ?: LIVE_URL

    private val localOverrideUrl: String?
        get() {
            val override = System.getProperty(LOCAL_OVERRIDE_PROPERTY, "").trim()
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
        if (ref.isNullOrEmpty()) return null
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref
        return "${baseUrl.trimEnd('/')}/${ref.trimStart('/')}"
    }
}
