/*
 * Draws a venue plan on a Compose Canvas through VenueRenderer, using the camera held by a
 * VenueMapCamera controller, and turns touch input into changes to that camera. Size changes are
 * passed to the controller, which refits the plan unless the user has taken over. Single taps go
 * to the caller and double taps zoom in one step. A separate gesture loop handles panning, pinch
 * zoom, rotation with a north snap, and a two-finger vertical drag that sets pitch. When the
 * fingers lift, it flings, settles, or treats a still two-finger touch as a zoom-out tap.
 */
package de.melbetor.festivalapp.ui.map.vector

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import de.melbetor.festivalapp.data.map.VENUE_MAX_PITCH
import de.melbetor.festivalapp.data.map.VenueCamera
import de.melbetor.festivalapp.data.map.VenuePlan
import de.melbetor.festivalapp.data.map.lonToX
import de.melbetor.festivalapp.data.map.latToY
import de.melbetor.festivalapp.data.map.xToLon
import de.melbetor.festivalapp.data.map.yToLat
import de.melbetor.festivalapp.data.map.normalizedAngle
import de.melbetor.festivalapp.data.model.MapArea
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.ln

/**
 * Radian threshold checked against the normalized rotation: a twist that ends closer to north than
 * this is set to exactly zero.
 */
private const val NORTH_DETENT = 0.08726646259971647
/**
 * Pixels of vertical centroid travel that cover the full pitch range. For example, dragging two
 * fingers up 160 px from the anchor adds half of VENUE_MAX_PITCH to the starting pitch.
 */
private const val PITCH_TRAVEL = 320f
/**
 * Accumulated two-finger vertical pan, in pixels, after which the gesture is classified once as
 * either pitch or ordinary pan, zoom and rotate.
 */
private const val PITCH_DECISION_DISTANCE = 12f

@Composable
internal fun VenueMapCanvas(
    plan: VenuePlan,
    areas: List<MapArea>,
    highlightedAreaId: String?,
    scene: VenueObjectScene,
    controller: VenueMapCamera,
    modifier: Modifier = Modifier,
    onTap: (Offset) -> Unit = {},
    overlay: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current.density
    // The remembered renderer is reused across recompositions, and its density is reassigned on
    // every composition.
    val renderer = remember { VenueRenderer() }.also { it.density = density }
    val palette = VenuePalette.dark
    // Taps must be routed by the caller; the canvas intentionally does not hit-test rendered shapes.
    val currentOnTap by rememberUpdatedState(onTap)
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { newSize ->
                if (controller.size != newSize) {
                    controller.size = newSize
                    // Refit only while the user hasn't taken over the camera.
                    if (!controller.isUserControlled) controller.fit()
                }
            },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Tap detection runs in its own pointerInput. A double tap zooms in by one
                    // step around the tapped point.
                    detectTapGestures(
                        onTap = { currentOnTap(it) },
                        onDoubleTap = { controller.zoomStep(1.0, it) },
                    )
                }
                .pointerInput(Unit) { awaitEachGesture { handleMapGesture(controller) } },
        ) {
            // The renderer draws straight onto the native Android canvas with whatever camera the
            // controller holds at draw time.
            renderer.draw(
                canvas = drawContext.canvas.nativeCanvas,
                width = size.width,
                height = size.height,
                plan = plan,
                camera = controller.camera,
                palette = palette,
                areas = areas,
                highlightedAreaId = highlightedAreaId,
                scene = scene,
            )
        }
        // The overlay is composed only after the controller has a viewport larger than 1 px in
        // each direction.
        if (controller.size.width > 1 && controller.size.height > 1) overlay()
    }
}

/** Cancel any animation on touch-down and continuously own the camera during the manipulation. */
private suspend fun AwaitPointerEventScope.handleMapGesture(controller: VenueMapCamera) {
    val touchSlop = viewConfiguration.touchSlop
    // Passing requireUnconsumed = false lets the gesture start even when the tap detector has
    // already consumed the down event.
    val first = awaitFirstDown(requireUnconsumed = false)
    controller.takeOver()
    val velocityTracker = VelocityTracker().apply { resetTracking() }
    // These locals live for a single gesture. The pitch fields hold the two-finger start state;
    // pitchDecided is set once and is not reset if the finger count changes.
    var maxPointers = 1
    var totalTravel = 0f
    var moved = false
    var northSnapped = false
    var pitchAnchorY = 0f
    var pitchStartPitch = 0.0
    var pitchDecided = false
    var pitchMode = false
    var initialCentroidSize = 0f
    var cumulativePitchDx = 0f
    var cumulativePitchDy = 0f
    var pitchCameraAnchor: VenueCamera? = null

    do {
        val event = awaitPointerEvent(pass = PointerEventPass.Main)
        val pressedChanges = event.changes.filter { it.pressed }
        // Breaking here skips the rest of the loop, but the release handling after it still runs.
        if (event.changes.any { it.isConsumed }) break
        maxPointers = maxOf(maxPointers, pressedChanges.size)
        val pan = event.calculatePan()
        val zoomDelta = event.calculateZoom()
        val rotationDelta = event.calculateRotation()
        val centroid = event.calculateCentroid(useCurrent = true)
        // A `continue` in this do-while still checks the loop condition, so a skipped event can
        // end the gesture.
        if (!pan.x.isFinite() || !pan.y.isFinite() || !centroid.x.isFinite() || !centroid.y.isFinite() ||
            !zoomDelta.isFinite() || !rotationDelta.isFinite()
        ) {
            continue
        }
        // Spread and twist count as travel too, so a pinch or rotation whose centroid stays put
        // still passes the slop (and is no two-finger tap).
        val centroidSize = event.calculateCentroidSize(useCurrent = false)
        // Example: a pinch with zoomDelta 1.1 and centroid size 100 adds 10 px, and a 1-degree
        // twist at size 100 adds about 1.75 px.
        totalTravel += hypot(pan.x, pan.y) + kotlin.math.abs(1f - zoomDelta) * centroidSize +
            kotlin.math.abs(rotationDelta * PI.toFloat() * centroidSize / 180f)
        // Ignore movement below the touch slop until the gesture has started moving.
        if (!moved && totalTravel < touchSlop) continue

        // Only exactly two pressed pointers can trigger pitch detection. Any other count clears
        // the baseline, so adding a second finger again restarts the measurement.
        if (pressedChanges.size == 2) {
            if (initialCentroidSize <= 0f) {
                initialCentroidSize = event.calculateCentroidSize(useCurrent = true)
                pitchAnchorY = centroid.y
                pitchStartPitch = controller.camera.pitch
                pitchCameraAnchor = controller.camera
                cumulativePitchDx = 0f
                cumulativePitchDy = 0f
            }
            cumulativePitchDx += pan.x
            cumulativePitchDy += pan.y
            if (!pitchDecided && (kotlin.math.abs(cumulativePitchDy) > PITCH_DECISION_DISTANCE)) {
                pitchDecided = true
                val currentSize = event.calculateCentroidSize(useCurrent = true)
                // Relative spread change: an initial size of 200 and a current size of 230 give
                // 0.15. Pitch mode also needs the vertical pan to exceed 1.5 times the horizontal
                // pan, so dy 20 with dx 10 qualifies.
                val currentPitchMetric = if (initialCentroidSize > 1f) {
                    kotlin.math.abs(currentSize - initialCentroidSize) / initialCentroidSize
                } else 1f
                pitchMode = currentPitchMetric < 0.20f &&
                    kotlin.math.abs(cumulativePitchDy) > kotlin.math.abs(cumulativePitchDx) * 1.5f
                if (pitchMode) {
                    pitchAnchorY = centroid.y
                    pitchStartPitch = controller.camera.pitch
                    // Until the decision, the two-finger drag has been panning the map. Restoring
                    // the centre captured when the fingers landed removes that pan once the drag
                    // becomes pitch.
                    val preserved = pitchCameraAnchor
                    if (preserved != null) {
                        controller.camera = controller.camera.copy(
                            lon = preserved.lon,
                            lat = preserved.lat,
                        )
                    }
                }
            }
        } else {
            initialCentroidSize = 0f
            pitchCameraAnchor = null
        }

        // Pitch applies only while two fingers stay down. Dropping to one finger falls through to
        // panning.
        if (pitchMode && pressedChanges.size == 2) {
            val deltaY = centroid.y - pitchAnchorY
            // Pitch is kept within 0..60 degrees.
            val newPitch = (pitchStartPitch - (deltaY / PITCH_TRAVEL) *
                VENUE_MAX_PITCH).coerceIn(
                0.0,
                VENUE_MAX_PITCH,
            )
            controller.camera = controller.camera.copy(pitch = newPitch)
            event.changes.forEach { if (it.positionChanged()) it.consume() }
            moved = true
        } else {
            var next = controller.camera
            if (pan != Offset.Zero) {
                // Pans from the previous centroid position (centroid minus pan) to the current
                // one.
                next = controller.panned(next, centroid - pan, centroid)
                // Velocity is sampled only for one-finger pans, matching the fling condition after
                // the loop.
                if (pressedChanges.size == 1) velocityTracker.addPosition(pressedChanges.first().uptimeMillis, centroid)
            }
            if (zoomDelta != 1f && zoomDelta > 0f) {
                // Converts the pinch factor to zoom levels: a factor of 2 gives +1 and a factor of
                // 0.5 gives −1. The controller then soft-clamps the result.
                val zoomStep = ln(zoomDelta.toDouble()) / ln(2.0)
                val target = controller.clampedZoom(next.zoom + zoomStep, soft = true)
                next = controller.zoomed(next, target, centroid)
            }
            if (rotationDelta != 0f) {
                // Rotation deltas arrive in degrees and are converted to radians before
                // normalizing.
                val rotated = normalizedAngle(next.rotation + rotationDelta * PI / 180.0)
                val snapped = kotlin.math.abs(rotated) < NORTH_DETENT
                // Records only the latest twist, so the snap reapplied on release depends on where
                // the rotation ended.
                northSnapped = snapped
                val rotatedCamera = next.copy(rotation = if (snapped) 0.0 else rotated)
                // Keep the map point under the centroid fixed while rotating.
                next = reanchor(controller, next, rotatedCamera, centroid)
            }
            // Pan, zoom and rotation are combined into one camera before a single soft clamp of
            // the centre.
            controller.camera = controller.clampedCenter(next, soft = true)
            event.changes.forEach { if (it.positionChanged()) it.consume() }
            moved = true
        }
    } while (event.changes.any { it.pressed })

    // Two fingers that never passed the slop count as a tap, zooming out one step around the first
    // down position.
    if (maxPointers >= 2 && !moved && totalTravel < touchSlop) {
        controller.zoomStep(-1.0, first.position)
        return
    }
    if (northSnapped) controller.camera = controller.camera.copy(rotation = 0.0)
    // Only single-finger gestures outside pitch mode fling with the tracked velocity. Multi-finger
    // or pitch gestures settle instead.
    if (!pitchMode && maxPointers < 2) {
        val velocity = velocityTracker.calculateVelocity()
        controller.fling(Offset(velocity.x, velocity.y))
    } else {
        controller.settle()
    }
}

// Shifts `after` so that the map point under `anchor` stays where it was with `before`.
private fun reanchor(controller: VenueMapCamera, before: VenueCamera, after: VenueCamera, anchor: Offset): VenueCamera {
    val viewportSize = controller.size
    // A viewport of 1 px or less cannot be unprojected meaningfully, so the camera is returned
    // unshifted.
    if (viewportSize.width <= 1 || viewportSize.height <= 1) return after
    val beforeXY = before.unprojectXY(
        anchor.x.toDouble(),
        anchor.y.toDouble(),
        viewportSize.width.toDouble(),
        viewportSize.height.toDouble(),
    )
    val afterXY = after.unprojectXY(
        anchor.x.toDouble(),
        anchor.y.toDouble(),
        viewportSize.width.toDouble(),
        viewportSize.height.toDouble(),
    )
    // Moves the centre by the anchor's drift in world coordinates. For example, if the anchor maps
    // to x 100 before and x 104 after, the centre shifts by −4, so the anchor maps back to 100.
    val afterCenterX = lonToX(after.lon) + beforeXY[0] - afterXY[0]
    val afterCenterY = latToY(after.lat) + beforeXY[1] - afterXY[1]
    return after.copy(lon = xToLon(afterCenterX), lat = yToLat(afterCenterY))
}
