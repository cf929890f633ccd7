package de.melbetor.festivalapp.ui.map.vector

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import de.melbetor.festivalapp.data.map.MercatorBounds
import de.melbetor.festivalapp.data.map.PlanFeature
import de.melbetor.festivalapp.data.map.PlanLabel
import de.melbetor.festivalapp.data.map.VenueCamera
import de.melbetor.festivalapp.data.map.VenuePlan
import de.melbetor.festivalapp.data.map.VenueProjector
import de.melbetor.festivalapp.data.map.latToY
import de.melbetor.festivalapp.data.map.lonToX
import de.melbetor.festivalapp.data.model.MapArea

import java.util.Arrays
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Canvas paint pass for one venue frame: area fills, line layers, map areas,
 * venue objects and labels, drawn back to front through the perspective
 * [VenueProjector]. Paints, paths and label text measurements are reused
 * between frames.
 */
class VenueRenderer {
    /** Scale applied to stroke widths, dash patterns and label sizes. */
    var density: Float = 1f

    // --- reused paints & scratch ---
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG,
        ).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val objectPaint = Paint(Paint.ANTI_ALIAS_FLAG) // reused per object
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val haloPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
    private val path = Path()
    private val objectPath = Path()
    private val scratch = ClipScratch()
    private val triangles = TriangleBuffer()
    private var areaCache: AreaGeometry? = null
    private var areaSource: List<MapArea>? = null

    /** Label passes per [LABEL_ORDER] entry, rebuilt when the plan or density changes. */
    private var labelPasses = arrayOfNulls<LabelPass>(LABEL_ORDER.size)
    private var labelPlan: VenuePlan? = null
    private var labelDensity = 0f

    /**
     * Screen boxes of labels placed this frame — flat float quads
     * (left, top, right, bottom), grown on demand, cleared per frame.
     */
    private var labelBoxes = FloatArray(64 * 4)
    private var labelBoxCount = 0

    /** Out-slot (x, y, rotation) for [placeAtLineAnchor]. */
    private val linePlacement = DoubleArray(3)

    /**
     * Draws one complete frame. [highlightedAreaId] names the map area that gets a
     * wider outline.
     */
    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        plan: VenuePlan,
        camera: VenueCamera,
        palette: VenuePalette,
        areas: List<MapArea>,
        highlightedAreaId: String?,
        scene: VenueObjectScene,
    ) {
        val zoom = camera.zoom
        val view = camera.visibleBounds(width.toDouble(), height.toDouble())
        val projector = VenueProjector(camera, width.toDouble(), height.toDouble())

        // Traces a feature's rings into [path] when its bounding box meets the view;
        // returns whether anything was traced.
        fun trace(
            feature: PlanFeature,
            closed: Boolean,
        ): Boolean {
            // A cheap reject in map coordinates before any ring is projected or clipped.
            if (feature.maxX < view.minX || feature.minX > view.maxX) return false
            if (feature.maxY < view.minY || feature.minY > view.maxY) return false
            for (ring in feature.rings) traceClipped(ring, path, closed, projector, scratch)
            return true
        }

        fillPaint.color = palette.bg.toArgb()
        canvas.drawRect(0f, 0f, width, height, fillPaint)

        for (kind in AREA_ORDER) {
            val traces = plan.layers[kind] ?: continue
            // A kind with no minimum zoom is drawn at every zoom.
            if (zoom < (AREA_MIN_ZOOM[kind] ?: 0.0)) continue
            val fill = palette.area(kind) ?: continue
            path.rewind()
            // Even-odd fill lets the inner rings of a feature cut holes in its outer ring when all
            // rings share one path.
            path.fillType = Path.FillType.EVEN_ODD // outer ring + holes
            var drew = false
            // The trace call comes first so it runs for every feature; written as `drew ||
            // trace(...)` it would stop tracing after the first visible feature.
            for (feature in traces) drew = trace(feature, true) || drew
            if (!drew) continue
            fillPaint.color = fill.toArgb()
            canvas.drawPath(path, fillPaint)
            when (kind) {
                // Water gets a shoreline stroke.
                "water" -> strokeLine(canvas, palette.waterEdge, if (zoom >= 15.0) 1.0 else 0.6, null)
                // Building outlines only from zoom 16.
                "building" -> if (zoom >= 16.0) strokeLine(canvas, palette.buildingLine, 0.7, null)
            }
        }
        // Reset because the same path is later filled for map areas, where even-odd would punch
        // holes where a ring crosses itself.
        path.fillType = Path.FillType.WINDING

        // Line layers, back to front: casings of all roads before any road fill.
        strokeLayer(canvas, plan, "waterway", palette.waterway, widthFor("waterway", zoom), null, ::trace)
        strokeLayer(canvas, plan, "rail", palette.rail, widthFor("rail", zoom), floatArrayOf(4f, 3f), ::trace)
        for (kind in ROAD_ORDER) {
            val width = widthFor(kind, zoom)
            if (width > 0.0) {
                // A casing is the road width plus at least 1.2, e.g. width 4 gives 4 + max(1.2,
                // 1.4) = 5.4. All casings go down before any fill, so crossing roads join without
                // casing lines across them.
                strokeLayer(canvas, plan, kind, palette.roadCasing, width + max(1.2, 0.35 * width), null, ::trace)
            }
        }
        for (kind in ROAD_ORDER) {
            val width = widthFor(kind, zoom)
            val color =
                when (kind) {
                    "road_major" -> palette.roadMajor
                    "road_mid" -> palette.roadMid
                    else -> palette.roadMinor
                }
            if (width > 0.0) strokeLayer(canvas, plan, kind, color, width, null, ::trace)
        }

        // Dashed layers: track, path, barrier.
        val track = widthFor("track", zoom)
        if (track > 0.0) {
            // The dash scales with the track width, e.g. width 2 gives 6 on, 3.2 off, before the
            // density scaling in dashEffect.
            strokeLayer(canvas, plan, "track", palette.track, track, floatArrayOf((3.0 * track).toFloat(), (1.6 * track).toFloat()), ::trace)
        }
        val pathWidth = widthFor("path", zoom)
        if (pathWidth > 0.0) {
            strokeLayer(canvas, plan, "path", palette.path, pathWidth, floatArrayOf((2.0 * pathWidth).toFloat(), (1.6 * pathWidth).toFloat()), ::trace)
        }
        val barrier = widthFor("barrier", zoom)
        if (barrier > 0.0) {
            strokeLayer(canvas, plan, "barrier", palette.barrier, barrier, floatArrayOf(2f, 2f), ::trace)
        }

        // Map areas above the ways, outlined; the highlighted one wider.
        val geometry = areaGeometry(areas)
        for (i in geometry.rings.indices) {
            val ring = geometry.rings[i]
            if (ring.isEmpty()) continue
            path.rewind()
            traceClipped(ring, path, true, projector, scratch)
            if (path.isEmpty) continue
            fillPaint.color = geometry.fill[i]
            canvas.drawPath(path, fillPaint)
            strokeLine(canvas, geometry.stroke[i], if (highlightedAreaId == geometry.ids[i]) 4.0 else 2.0, null)
        }

        // Venue objects go above areas, and labels are drawn last so they sit over everything.
        drawVenueObjects(canvas, scene, projector, objectPaint, objectPath, triangles)

        drawLabels(canvas, width, height, plan, zoom, view, projector, palette)
    }

    private fun areaGeometry(areas: List<MapArea>): AreaGeometry {
        // Compared with `==`, so a different list equal to the previous one keeps the cached
        // geometry.
        areaCache?.let { if (areaSource == areas) return it }
        return AreaGeometry(areas).also {
            areaSource = areas
            areaCache = it
        }
    }

    /**
     * Builds the label texts and their measured widths per [LABEL_ORDER] kind —
     * only when the plan (or density) changes, not per frame.
     */
    private fun labelPasses(plan: VenuePlan): Array<LabelPass?> {
        // The plan is matched by identity and the density by value. A new plan object always
        // triggers re-measuring.
        if (labelPlan === plan && labelDensity == density) return labelPasses
        val passes = arrayOfNulls<LabelPass>(LABEL_ORDER.size)
        for (i in LABEL_ORDER.indices) {
            val kind = LABEL_ORDER[i]
            val labels = plan.labelsByKind[kind] ?: continue
            // Kinds without their own style use the road style, so LABEL_STYLES must contain
            // "road".
            val style = LABEL_STYLES[kind] ?: LABEL_STYLES["road"]!!
            val pass = LabelPass(labels.toTypedArray(), Array(labels.size) { if (style.upper) labels[it].upperText else labels[it].text })
            // The font is set before measuring so the widths match the font and size used when
            // drawing.
            applyLabelStyle(kind, style)
            for (j in pass.entries.indices) pass.widths[j] = textPaint.measureText(pass.texts[j]).toDouble()
            passes[i] = pass
        }
        labelPlan = plan
        labelDensity = density
        labelPasses = passes
        return passes
    }

    /** Loads the correct shared Typeface variant and scaled size into both text paints. */
    private fun applyLabelStyle(
        kind: String,
        style: LabelStyle,
    ) {
        val fontStyle =
            when {
                style.bold && style.italic -> Typeface.BOLD_ITALIC
                style.bold -> Typeface.BOLD
                style.italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
        val typeface = typefaces[fontStyle] ?: Typeface.create(Typeface.DEFAULT, fontStyle).also { typefaces[fontStyle] = it }
        val sizePx = style.size * density
        textPaint.typeface = typeface
        textPaint.textSize = sizePx
        haloPaint.typeface = typeface
        haloPaint.textSize = sizePx
    }

    /**
     * Indexed by the Typeface style constants NORMAL, BOLD, ITALIC and BOLD_ITALIC (0 to 3). One
     * typeface is created per style and shared by all kinds.
     */
    private val typefaces = arrayOfNulls<Typeface>(4)

    /**
     * Places and draws the labels kind by kind in [LABEL_ORDER]: point labels are
     * projected directly, line labels are placed by [placeAtLineAnchor]; labels off
     * screen or overlapping an already placed one are skipped.
     */
    private fun drawLabels(
        canvas: Canvas,
        width: Float,
        height: Float,
        plan: VenuePlan,
        zoom: Double,
        view: MercatorBounds,
        projector: VenueProjector,
        palette: VenuePalette,
    ) {
        // Boxes from the previous frame are dropped, so collisions are checked only within this
        // frame.
        labelBoxCount = 0
        val passes = labelPasses(plan)
        for (i in LABEL_ORDER.indices) {
            val pass = passes[i] ?: continue
            val kind = LABEL_ORDER[i]
            val style = LABEL_STYLES[kind] ?: LABEL_STYLES["road"]!!
            applyLabelStyle(kind, style)
            val textSize = style.size * density
            val inkColor = if (kind == "water" || kind == "waterway") palette.waterEdge else palette.label
            textPaint.color = inkColor.toArgb()
            haloPaint.color = palette.labelHalo.toArgb()
            haloPaint.strokeWidth = 2.8f * density
            // Vertical centering correction
            val textBaseline = -(textPaint.ascent() + textPaint.descent()) / 2f
            for (j in pass.entries.indices) {
                val label = pass.entries[j]
                if (zoom < label.minZoom || zoom > label.maxZoom) continue
                if (label.maxX < view.minX || label.minX > view.maxX) continue
                if (label.maxY < view.minY || label.minY > view.maxY) continue
                val p = label.point
                var dx: Double
                var dy: Double
                if (p != null && p.size >= 2) {
                    val cx = projector.planeX(p[0], p[1])
                    val cy = projector.planeY(p[0], p[1])
                    // Depth shrinks as the point moves up the tilted plane. Points closer than the
                    // near plane, or behind the eye, are skipped before dividing.
                    val depth = projector.focal - projector.sinPitch * cy
                    if (depth < projector.near) continue
                    // Perspective scale, e.g. focal 1000 at depth 800 gives k = 1.25. The y offset
                    // is also foreshortened by cosPitch.
                    val k = projector.focal / depth
                    dx = projector.halfWidth + cx * k
                    dy = projector.halfHeight + cy * projector.cosPitch * k
                    // A coarse early cull of point labels, with 400 px horizontal and 20 px
                    // vertical margin, before the width-based test below.
                    if (dx <= -400.0 || dy <= -20.0 || dx >= width + 400.0 || dy >= height + 20f) continue
                } else {
                    if (label.line == null) continue
                    // Placeholders only; line labels get their position from placeAtLineAnchor
                    // below.
                    dx = 0.0
                    dy = 0.0
                }
                val text = pass.texts[j]
                val w = pass.widths[j]
                val screenRotation: Double

                if (p == null || p.size < 2) {
                    // Line labels take position and rotation from their anchor on the line.
                    if (!placeAtLineAnchor(label, projector, width, height, w, linePlacement)) continue
                    dx = linePlacement[0]
                    dy = linePlacement[1]
                    screenRotation = linePlacement[2]
                } else {
                    screenRotation = 0.0
                }
                // Drops the label once the anchor is more than a text width outside horizontally
                // or 20 px outside vertically.
                if (dx <= -w || dy <= -20.0 || dx >= width + w || dy >= height + 20f) continue
                // Collision box of the rotated text, centred on the anchor.
                val projectedHalfW = (abs(cos(screenRotation)) * w + abs(sin(screenRotation)) * textSize) / 2.0
                val projectedHalfH = (abs(sin(screenRotation)) * w + abs(cos(screenRotation)) * textSize) / 2.0
                // Padding of 3 px horizontally and 2 px vertically keeps neighbouring labels
                // apart. Labels are placed in LABEL_ORDER, so earlier kinds win.
                if (!claimLabelBox(
                        (dx - projectedHalfW - 3.0).toFloat(),
                        (dy - projectedHalfH - 2.0).toFloat(),
                        (dx + projectedHalfW + 3.0).toFloat(),
                        (dy + projectedHalfH + 2.0).toFloat(),
                    )
                ) {
                    continue
                }
                // Save and restore keep each label's translate and rotate from building up across
                // labels.
                canvas.save()
                canvas.translate(dx.toFloat(), dy.toFloat())
                if (screenRotation != 0.0) {
                    canvas.rotate((screenRotation * 180.0 / PI).toFloat())
                }
                // The halo is drawn first so the fill text lies on top of its outline.
                canvas.drawText(text, 0f, textBaseline, haloPaint) // Outline / Halo
                canvas.drawText(text, 0f, textBaseline, textPaint) // Actual text
                canvas.restore()
            }
        }
    }

    /**
     * Reserves a screen box for a label unless it overlaps a box already placed
     * this frame — a linear probe over [labelBoxes].
     */
    private fun claimLabelBox(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Boolean {
        var i = 0
        while (i < labelBoxCount * 4) {
            // The comparisons are strict, so boxes that only touch at an edge don't count as
            // overlapping.
            if (left < labelBoxes[i + 2] && labelBoxes[i] < right && top < labelBoxes[i + 3] && labelBoxes[i + 1] < bottom) return false
            i += 4
        }
        // Capacity doubles when full, starting at 64 boxes.
        if (labelBoxCount * 4 + 4 > labelBoxes.size) labelBoxes = Arrays.copyOf(labelBoxes, labelBoxes.size * 2)
        val k = labelBoxCount * 4
        labelBoxes[k] = left
        labelBoxes[k + 1] = top
        labelBoxes[k + 2] = right
        labelBoxes[k + 3] = bottom
        labelBoxCount++
        return true
    }

    /**
     * Strokes one layer when it has anything to draw at [width]. Dash values scale
     * by [density] like the stroke width.
     */
    private fun strokeLayer(
        canvas: Canvas,
        plan: VenuePlan,
        layer: String,
        color: Color,
        width: Double,
        dash: FloatArray?,
        trace: (PlanFeature, Boolean) -> Boolean,
    ) {
        if (width <= 0.0) return
        val traces = plan.layers[layer] ?: return
        path.rewind()
        var drew = false
        // As with the area pass, the trace call comes first so no feature is skipped once one has
        // drawn.
        for (t in traces) drew = trace(t, false) || drew
        if (drew) strokeLine(canvas, color, width, dash)
    }

    private var dashSource: FloatArray? = null
    private var dashDensity = 0f
    private var dashEffect: DashPathEffect? = null

    private fun strokeLine(
        canvas: Canvas,
        color: Color,
        width: Double,
        dash: FloatArray?,
    ) = strokeLine(canvas, color.toArgb(), width, dash)

    /** Strokes the current path, with an optional dash pattern scaled like the width. */
    private fun strokeLine(
        canvas: Canvas,
        color: Int,
        width: Double,
        dash: FloatArray?,
    ) {
        strokePaint.color = color
        // Widths are in density-independent units and scaled to pixels here.
        strokePaint.strokeWidth = (width * density).toFloat()
        strokePaint.pathEffect = dashEffect(dash)
        canvas.drawPath(path, strokePaint)
    }

    /** The scaled dash effect, reused while the pattern's content and the density stay the same. */
    private fun dashEffect(dash: FloatArray?): DashPathEffect? {
        if (dash == null) return null
        val source = dashSource
        // Compared by content because callers allocate a fresh array per frame. Only one effect is
        // cached, so alternating patterns rebuild it each time.
        if (source != null && dashDensity == density && source.contentEquals(dash)) return dashEffect
        val effect = DashPathEffect(FloatArray(dash.size) { dash[it] * density }, 0f)
        // A copy is kept so that later writes to the caller's array can't change the cache key.
        dashSource = dash.copyOf()
        dashDensity = density
        dashEffect = effect
        return effect
    }

    /** Cached area geometry, rebuilt only when the area list changes. */
    private class AreaGeometry(
        areas: List<MapArea>,
    ) {
        val ids = Array(areas.size) { areas[it].id }
        val rings: Array<DoubleArray> =
            // Flat [x, y] pairs per point; areas with fewer than three points get an empty ring.
            Array(areas.size) { i ->
                val points = areas[i].points
                // Fewer than three points can't enclose an area. The empty ring is skipped when
                // drawing.
                if (points.size < 3) {
                    DoubleArray(0)
                } else {
                    // Values interleave as x, y: for example, k = 5 is the y of point 2.
                    DoubleArray(points.size * 2) { k ->
                        val p = points[k / 2]
                        if (k % 2 == 0) lonToX(p.lon) else latToY(p.lat)
                    }
                }
            }
        val fill = IntArray(areas.size) { i ->
            // The type's colour at the type's fill opacity.
            val base = Color(0xFF000000L or areas[i].type.colorHex)
            base.copy(alpha = areas[i].type.fillOpacity).toArgb()
        }
        val stroke = IntArray(areas.size) { i ->
            Color(0xFF000000L or areas[i].type.colorHex).copy(alpha = 0.95f).toArgb()
        }
    }

    private class LabelPass(
        val entries: Array<PlanLabel>,
        val texts: Array<String>,
    ) {
        val widths = DoubleArray(entries.size)
    }
}
