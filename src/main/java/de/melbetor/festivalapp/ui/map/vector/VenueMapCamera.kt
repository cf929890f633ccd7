package de.melbetor.festivalapp.ui.map.vector

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import de.melbetor.festivalapp.data.map.VENUE_MAX_PITCH
import de.melbetor.festivalapp.data.map.VenueCamera
import de.melbetor.festivalapp.data.map.VenueProjector
import de.melbetor.festivalapp.data.map.latToY
import de.melbetor.festivalapp.data.map.lonToX
import de.melbetor.festivalapp.data.map.normalizedAngle
import de.melbetor.festivalapp.data.map.xToLon
import de.melbetor.festivalapp.data.map.yToLat
import de.melbetor.festivalapp.data.map.zoomFitting
import de.melbetor.festivalapp.data.model.GeoRegion
import de.melbetor.festivalapp.data.model.VenueGeo

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Controllo interattivo ed animazioni della mappa vettoriale.
 *
 * Ponte tra input utente e [VenueProjector]: il proiettore è disponibile solo con misure di
 * layout valide. I valori non finiti della camera vengono sostituiti con quelli della camera
 * corrente o, in assenza, con il centro venue.
 */
@Suppress("BooleanPropertyNaming")
internal class VenueMapCamera(private val scope: CoroutineScope) {

    private var flight: Job? = null

    /** True dopo che l'utente ha preso il controllo della camera. */
    internal var isUserControlled = false

    var camera by
        mutableStateOf(VenueCamera(VenueGeo.defaultRegion.centerLon, VenueGeo.defaultRegion.centerLat, 15.0))
        internal set

    private var projectorCamera: VenueCamera? = null
    private var projectorValue: VenueProjector? = null

    internal var size by mutableStateOf(IntSize.Zero)

    /**
     * Ultima dimensione con cui [projectorValue] è stato costruito: insieme a [projectorCamera]
     * chiave completa del proiettore — una geometria diversa produce un frame diverso.
     */
    private var projectorSize = IntSize.Zero

    /** Buffer riusato: niente allocazioni per marker per frame. */
    private val overlayPoint = FloatArray(2)

    /** Proiettore del frame corrente; null mentre il layout non ha misure valide. */
    internal fun projector(): VenueProjector? {
        // Sizes of 1 px or less count as not yet measured, the same guard used across this class.
        val width = size.width
        val height = size.height
        if (width <= 1 || height <= 1) return null
        val current = camera
        val cached = projectorValue
        // The cache is keyed on both camera and size and relies on value equality of VenueCamera.
        // Any change to either one builds a new projector.
        if (cached != null && projectorCamera == current && projectorSize == size) return cached
        val projector = VenueProjector(current, width.toDouble(), height.toDouble())
        projectorCamera = current
        projectorSize = size
        projectorValue = projector
        return projector
    }

    /** Posizione in pixel di un punto per gli overlay, nel buffer condiviso; null se non visibile. */
    internal fun projectOverlay(lon: Double, lat: Double): FloatArray? =
        projector()?.takeIf { it.projectVisibleInto(lon, lat, overlayPoint) }?.let { overlayPoint }

    /** True se la mappa è ruotata o inclinata oltre una soglia trascurabile. */
    val isTurned: Boolean get() = abs(camera.rotation) > 0.02 || camera.pitch > 0.02

    /** Span verticale visibile con la camera effettiva, non con una stima statica. */
    val visibleLatSpan: Double
        get() {
            val height = size.height
            // With no valid height the span is treated as unbounded.
            return if (height <= 1) Double.MAX_VALUE else camera.visibleLatSpan(height.toDouble())
        }

    /** L'utente prende il controllo: interrompe l'animazione in corso. */
    internal fun takeOver() {
        flight?.cancel()
        flight = null
        isUserControlled = true
    }

    // ---------------- Controlli ----------------

    /** Porta la vista su un box con drone view facoltativa (pitch). */
    fun moveTo(region: GeoRegion, pitch: Double? = null, durationMs: Int = 550) {
        val width = size.width
        val height = size.height
        if (width <= 1 || height <= 1) return
        // Cancels any running flight before starting a new one.
        takeOver()
        val zoom = zoomFitting(
            region.centerLat, region.centerLon, region.latDelta, region.lonDelta, width.toDouble(), height.toDouble(),
        )
        flyTo(
            clamped(
                camera.copy(lon = region.centerLon, lat = region.centerLat, zoom = zoom, rotation = 0.0, pitch = pitch ?: camera.pitch),
                soft = false,
            ),
            durationMs,
        )
    }

    /** Riallinea la mappa a nord; su richiesta riporta anche in pianta (2D). */
    fun faceNorth(flat: Boolean = true) {
        takeOver()
        flyTo(camera.copy(rotation = 0.0, pitch = if (flat) 0.0 else camera.pitch), 450)
    }

    /** Inquadra la regione di default del venue, senza animazione. */
    internal fun fit() {
        val width = size.width
        val height = size.height
        if (width <= 1 || height <= 1) return
        val box = VenueGeo.defaultRegion
        val zoom = zoomFitting(box.centerLat, box.centerLon, box.latDelta, box.lonDelta, width.toDouble(), height.toDouble())
        // Assigned directly, without an animation.
        camera = clamped(
            camera.copy(lon = box.centerLon, lat = box.centerLat, zoom = zoom, rotation = 0.0, pitch = 0.0),
            soft = false,
        )
    }

    private fun flyTo(target: VenueCamera, durationMs: Int) {
        val start = camera
        // The rotation difference is normalized once, before the animation starts. Each frame then
        // adds a fraction of that delta, so the turn follows the normalized difference and not the
        // raw gap between the two angles.
        val rotationDelta = normalizedAngle(target.rotation - start.rotation)
        flight = scope.launch {
            val progress = Animatable(0f)
            progress.animateTo(1f, animationSpec = tween(durationMs, easing = FastOutSlowInEasing)) {
                val p = value.toDouble()
                camera = VenueCamera(
                    lon = start.lon + (target.lon - start.lon) * p,
                    lat = start.lat + (target.lat - start.lat) * p,
                    zoom = start.zoom + (target.zoom - start.zoom) * p,
                    rotation = normalizedAngle(start.rotation + rotationDelta * p),
                    pitch = start.pitch + (target.pitch - start.pitch) * p,
                )
            }
        }
    }

    /** Rientro elastico a box/zoom legali se un gesto li ha oltrepassati. */
    internal fun settle() {
        val clamped = clamped(camera, soft = false)
        // Already inside the limits: no animation is started.
        if (clamped == camera) return
        flyTo(clamped, 350)
    }

    // ---------------- Gesture ----------------

    /** Zoom a scatti verso il punto [anchor]. */
    internal fun zoomStep(steps: Double, anchor: Offset) {
        takeOver()
        // The zoom is clamped before anchoring and again afterwards, because anchoring moves the
        // center and can push it out of bounds.
        flyTo(clamped(zoomed(camera, clampedZoom(camera.zoom + steps, soft = false), anchor), soft = false), 300)
    }

    /** Soft = rubber band durante il gesto; hard = bound puro (ritorno fra frame). */
    internal fun clampedZoom(zoom: Double, soft: Boolean): Double {
        // A non-finite request keeps the current zoom, or 15.0 if that is not finite either.
        val finiteZoom = zoom.takeIf { it.isFinite() } ?: camera.zoom.takeIf { it.isFinite() } ?: 15.0
        // Soft mode lets zoom exceed 12.5..19.5 by less than 0.7. Hard mode cuts exactly at those
        // limits.
        return if (soft) rubber(finiteZoom, VenueGeo.MIN_ZOOM, VenueGeo.MAX_ZOOM, 0.7) else finiteZoom.coerceIn(VenueGeo.MIN_ZOOM, VenueGeo.MAX_ZOOM)
    }

    /**
     * Rete di sicurezza globale: nessun valore non finito arriva alla pipeline Mercator.
     * I campi non finiti vengono sostituiti da quelli ancora validi; in assoluto si cade sul
     * centro venue — la mappa può sbagliare inquadratura ma mai diventare NaN-blanca.
     */
    private fun sanitized(c: VenueCamera): VenueCamera {
        if (
            c.lon.isFinite() && c.lat.isFinite() && c.zoom.isFinite() &&
            c.rotation.isFinite() && c.pitch.isFinite()
        ) return c
        // Each non-finite field falls back first to the current camera, then to the venue center,
        // zoom 15, and zero rotation and pitch.
        return c.copy(
            lon = c.lon.takeIf { it.isFinite() } ?: camera.lon.takeIf { it.isFinite() }
                ?: VenueGeo.defaultRegion.centerLon,
            lat = c.lat.takeIf { it.isFinite() } ?: camera.lat.takeIf { it.isFinite() }
                ?: VenueGeo.defaultRegion.centerLat,
            zoom = c.zoom.takeIf { it.isFinite() } ?: camera.zoom.takeIf { it.isFinite() } ?: 15.0,
            rotation = c.rotation.takeIf { it.isFinite() } ?: 0.0,
            pitch = c.pitch.takeIf { it.isFinite() } ?: 0.0,
        )
    }

    /** Bound del panning e del pitch; soft = rubber band. */
    internal fun clampedCenter(c: VenueCamera, soft: Boolean): VenueCamera {
        val c = sanitized(c)
        val bounds = VenueGeo.boundsRegion
        val lat = if (soft) {
            // Soft bounds allow overshoot of at most 5% of the region span past each edge.
            rubber(c.lat, bounds.minLat, bounds.maxLat, bounds.latDelta * 0.05)
        } else {
            c.lat.coerceIn(bounds.minLat, bounds.maxLat)
        }
        val lon = if (soft) {
            rubber(c.lon, bounds.minLon, bounds.maxLon, bounds.lonDelta * 0.05)
        } else {
            c.lon.coerceIn(bounds.minLon, bounds.maxLon)
        }
        // Pitch is always hard-capped to 0..PI/3, even in soft mode.
        val pitch = c.pitch.coerceIn(0.0, VENUE_MAX_PITCH)
        return c.copy(lat = lat, lon = lon, pitch = pitch)
    }

    /** Clamp completo di centro e zoom. */
    internal fun clamped(c: VenueCamera, soft: Boolean): VenueCamera {
        val centered = clampedCenter(c, soft)
        return centered.copy(zoom = clampedZoom(centered.zoom, soft))
    }

    /** Cambia zoom mantenendo fermo il punto sotto [anchor]. */
    internal fun zoomed(base: VenueCamera, zoom: Double, anchor: Offset): VenueCamera {
        val width = size.width
        val height = size.height
        if (width <= 1 || height <= 1) return base.copy(zoom = zoom)
        val widthPx = width.toDouble()
        val heightPx = height.toDouble()
        // Unprojects the anchor before and after the zoom change. The center is then shifted by
        // the world offset between the two points, so the point under the anchor stays put.
        val world = base.unprojectXY(anchor.x.toDouble(), anchor.y.toDouble(), widthPx, heightPx)
        val zoomed = base.copy(zoom = zoom)
        val moved = zoomed.unprojectXY(anchor.x.toDouble(), anchor.y.toDouble(), widthPx, heightPx)
        return zoomed.copy(
            lon = xToLon(lonToX(zoomed.lon) + world[0] - moved[0]),
            lat = yToLat(latToY(zoomed.lat) + world[1] - moved[1]),
        )
    }

    /** Pan "grab the map": ogni pixel resta sotto al dito. */
    internal fun panned(base: VenueCamera, from: Offset, to: Offset): VenueCamera {
        val width = size.width
        val height = size.height
        if (width <= 1 || height <= 1) return base
        val widthPx = width.toDouble()
        val heightPx = height.toDouble()
        val startWorld = base.unprojectXY(from.x.toDouble(), from.y.toDouble(), widthPx, heightPx)
        val endWorld = base.unprojectXY(to.x.toDouble(), to.y.toDouble(), widthPx, heightPx)
        // The world delta is subtracted so the map content moves with the finger instead of
        // against it.
        return base.copy(
            lon = xToLon(lonToX(base.lon) - (endWorld[0] - startWorld[0])),
            lat = yToLat(latToY(base.lat) - (endWorld[1] - startWorld[1])),
        )
    }

    /** Fling con decelerazione; al termine rientra nei limiti. */
    internal fun fling(velocity: Offset) {
        // Slower releases get no decay and only spring back into bounds.
        if (velocity.getDistance() < 120f) {
            settle()
            return
        }
        val width = size.width
        val height = size.height
        if (width <= 1 || height <= 1) return
        val center = Offset(width / 2f, height / 2f)
        flight = scope.launch {
            val decay = exponentialDecay<Offset>(frictionMultiplier = 1.1f)
            val offset = Animatable(Offset.Zero, Offset.VectorConverter)
            // The decay animates a cumulative offset starting at zero. Only the change since the
            // previous frame is applied, as a pan from the screen center.
            var previous = Offset.Zero
            offset.animateDecay(velocity, decay) {
                val delta = value - previous
                previous = value
                // panned+clamped per frame: così il bordo "morde" mentre si decelera.
                camera = clampedCenter(panned(camera, center, center + delta), soft = false)
            }
            // Runs only when the decay ends normally. A cancelled flight skips this step.
            settle()
        }
    }

    /** Rubber band: oltre il bordo assorbe il movimento con rendimento decrescente. */
    private fun rubber(value: Double, lo: Double, hi: Double, give: Double): Double = when {
        // Continuous at the edge: at value == hi the result is exactly hi, and however far past hi
        // the input goes the result stays below hi + give. Zoom example with hi 19.5 and give 0.7:
        // an input of 20.2 gives 19.5 + 0.7 * (1 - 0.7 / 1.4) = 19.85.
        value > hi -> hi + give * (1.0 - give / (value + give - hi))
        value < lo -> lo - give * (1.0 - give / (give + lo - value))
        else -> value
    }

}
