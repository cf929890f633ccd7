/*
 * Keeps the device position as two observable Compose values, which a single LocationListener
 * fills from both cached fixes and live updates. start checks permission, seeds the values from
 * the cached GPS fix and then the network fix, and then subscribes that same listener to each
 * enabled provider. stop removes the listener, which otherwise stays registered, so each start
 * should be paired with a stop. Because the network fix is applied after the GPS one, the network
 * fix is the one kept when both exist, until the next update arrives.
 */
package de.melbetor.festivalapp.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

/**
 * Minimal wrapper around [LocationManager]. Caches the last fix and exposes
 * latitude/longitude as observable Compose state.
 */
internal class LocationHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    var latitude by mutableStateOf<Double?>(null)
        private set

    var longitude by mutableStateOf<Double?>(null)
        private set

    /**
     * The listener sets both values together, so they become non-null at the same time.
     */
    val hasFix: Boolean get() = latitude != null && longitude != null

    private val listener = LocationListener { location ->
        latitude = location.latitude
        longitude = location.longitude
    }

    /**
     * Either permission is enough, because the network provider can still run with coarse
     * permission alone.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    fun start() {
        // Without permission nothing is requested and both coordinates stay null.
        if (!hasPermission()) return
        // The outer runCatching swallows failures from the network calls, but a failure at the
        // network cached-fix lookup also skips both update requests after it.
        runCatching {
            // Before Android 12 the GPS provider needs fine permission; with coarse alone its
            // calls throw, and the network provider below must still run.
            runCatching {
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                    listener.onLocationChanged(it)
                }
            }
            manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let {
                listener.onLocationChanged(it)
            }
            runCatching {
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS updates come at most every 5000 ms and only after 5 m of movement; the
                    // network provider below uses 10 m.
                    manager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 5_000L, 5f, listener
                    )
                }
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5_000L, 10f, listener
                )
            }
        }
    }

    fun stop() {
        // Exceptions from removeUpdates are swallowed, so stop can be called even when start
        // returned early.
        runCatching { manager.removeUpdates(listener) }
    }
}
