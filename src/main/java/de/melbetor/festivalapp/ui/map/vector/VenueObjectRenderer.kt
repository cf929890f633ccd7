/*
 * Turns venue objects into flat-shaded triangle meshes and paints them onto an Android Canvas in
 * perspective. venueRenderObjects builds boxes from width, length and height or takes a model's
 * own mesh, then gives every face a palette index from its lit normal, so the whole scene shares
 * one palette. At draw time drawVenueObjects drops objects with isOffScreen, projects the vertices
 * of the rest with projectObjectPoints, culls faces by depth and winding, and gathers the
 * survivors in a reusable TriangleBuffer. Faces from all objects are sorted together by a packed
 * depth/slot key and painted far to near, with each run of one color drawn as a single path.
 */
package de.melbetor.festivalapp.ui.map.vector

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import de.melbetor.festivalapp.data.map.VenueProjector
import de.melbetor.festivalapp.data.map.latToY
import de.melbetor.festivalapp.data.map.lonToX
import de.melbetor.festivalapp.data.model.MapObject
import de.melbetor.festivalapp.data.model.MapObjectKind
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Sort key layout: the low 24 bits hold the triangle slot, the remaining high bits the face depth. */
private const val SLOT_BITS = (1L shl 24) - 1
/**
 * Complement of SLOT_BITS: masking a depth's raw bits with it clears the low 24 bits for the slot,
 * so a slot must stay below 2^24 to remain in its own field.
 */
private const val DEPTH_BITS = -(1L shl 24)

/**
 * Light direction dotted with each face's world normal; its length is about 0.999, so an up-facing
 * face (normal 0, 1, 0) gets light 0.78.
 */
private const val LIGHT_X = -0.48
private const val LIGHT_Y = 0.78
private const val LIGHT_Z = -0.4
/**
 * Light in 0..1 is quantized to buckets 0..127, so a base color yields at most 128 shades, and a
 * bucket fits the 8 low bits of the palette key.
 */
private const val SHADE_STEPS = 127.0

/** Box of the given size with its pivot at the base center; each quad face becomes two triangles. */
private fun boxGeometry(width: Double, length: Double, height: Double): Pair<DoubleArray, IntArray> {
    // Bottom corners 0..3 lie at y = 0 and top corners 4..7 at y = height, both centered on the
    // pivot.
    val halfW = width / 2
    val halfD = length / 2
    val positions = doubleArrayOf(
        -halfW, 0.0, -halfD,
        halfW, 0.0, -halfD,
        halfW, 0.0, halfD,
        -halfW, 0.0, halfD,
        -halfW, height, -halfD,
        halfW, height, -halfD,
        halfW, height, halfD,
        -halfW, height, halfD,
    )
    // The vertex order makes the cross product in venueRenderObjects point outward: the bottom
    // face 0-1-2-3 gives normal y = -4·halfW·halfD, and the reversed top face gives
    // +4·halfW·halfD.
    val faces = arrayOf(
        intArrayOf(0, 1, 2, 3),
        intArrayOf(7, 6, 5, 4),
        intArrayOf(0, 4, 5, 1),
        intArrayOf(1, 5, 6, 2),
        intArrayOf(2, 6, 7, 3),
        intArrayOf(3, 7, 4, 0),
    )
    // Each quad is split as a fan into (0,1,2) and (0,2,3), six indices per face, 36 in total.
    val indices = IntArray(faces.size * 6)
    var index = 0
    for (face in faces) {
        indices[index] = face[0]
        indices[index + 1] = face[1]
        indices[index + 2] = face[2]
        indices[index + 3] = face[0]
        indices[index + 4] = face[2]
        indices[index + 5] = face[3]
        index += 6
    }
    return positions to indices
}

/**
 * Converts the visible venue objects into render data: boxes and models become triangle meshes with one
 * flat-shaded palette color per face, sharing a single palette across the scene.
 */
internal fun venueRenderObjects(objects: List<MapObject>): VenueObjectScene {
    // Maps a packed color-and-shade key to its palette index, so equal shades are stored once
    // across all objects.
    val paletteIndices = HashMap<Long, Int>()
    val palette = ArrayList<Int>()
    val renderObjects = ArrayList<VenueRenderObject>(objects.size)
    // Total face count, which drawVenueObjects uses to size its triangle buffer once per frame.
    var triangleCount = 0

    objects.forEach { mapObject ->
        if (mapObject.hidden) return@forEach

        val positions: DoubleArray
        val indices: IntArray
        val scale: Double
        val mesh = mapObject.mesh
        // A model with no indices falls back to a box; a model mesh is scaled uniformly by width,
        // while the box is already built at its final size, so its scale is 1.
        if (mapObject.kind == MapObjectKind.model && mesh != null && mesh.indices.isNotEmpty()) {
            positions = mesh.positions.toDoubleArray()
            indices = mesh.indices.toIntArray()
            scale = mapObject.width
        } else {
            val (boxPositions, boxIndices) = boxGeometry(mapObject.width, mapObject.length, mapObject.height)
            positions = boxPositions
            indices = boxIndices
            scale = 1.0
        }

        // Degrees to radians: 90° gives cos 0 and sin 1.
        val yaw = mapObject.rotation * PI / 180.0
        val cosRotation = cos(yaw)
        val sinRotation = sin(yaw)
        // colorHex carries RGB in its low 24 bits; for 0x336699 red is 0x33 / 255 = 0.2.
        val r = ((mapObject.colorHex shr 16) and 255L) / 255.0
        val g = ((mapObject.colorHex shr 8) and 255L) / 255.0
        val b = (mapObject.colorHex and 255L) / 255.0
        // One palette index per triangle; trailing indices that do not complete a triangle are
        // ignored.
        val faceColors = IntArray(indices.size / 3)
        var index = 0
        while (index + 2 < indices.size) {
            val aOffset = indices[index] * 3
            val bOffset = indices[index + 1] * 3
            val cOffset = indices[index + 2] * 3
            val abx = positions[bOffset] - positions[aOffset]
            val aby = positions[bOffset + 1] - positions[aOffset + 1]
            val abz = positions[bOffset + 2] - positions[aOffset + 2]
            val acx = positions[cOffset] - positions[aOffset]
            val acy = positions[cOffset + 1] - positions[aOffset + 1]
            val acz = positions[cOffset + 2] - positions[aOffset + 2]
            // Cross product ab × ac, the face normal before normalizing.
            val normalX = aby * acz - abz * acy
            val normalY = abz * acx - abx * acz
            val normalZ = abx * acy - aby * acx
            // The floor keeps a degenerate triangle from dividing by zero; its zero normal gives
            // light 0, the darkest shade.
            val length = max(1e-12, sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ))
            // Rotates the normal about the vertical axis with the same yaw formula that
            // projectObjectPoints applies to positions.
            val worldX = (normalX / length) * cosRotation - (normalZ / length) * sinRotation
            val worldY = normalY / length
            val worldZ = (normalX / length) * sinRotation + (normalZ / length) * cosRotation
            // Keep up-facing roofs brightest and steep facades readable; never flatten a part to black.
            val light = (worldX * LIGHT_X + worldY * LIGHT_Y + worldZ * LIGHT_Z).coerceIn(0.0, 1.0)
            // A roof with light 0.78 lands in bucket round(99.06) = 99.
            val bucket = (light * SHADE_STEPS).roundToInt()
            // Shifting by 8 leaves room for the bucket, so the same color and shade share one
            // entry even across objects.
            val key = (mapObject.colorHex shl 8) or bucket.toLong()
            val paletteIndex = paletteIndices.getOrPut(key) {
                // Shade runs from 0.58 at bucket 0 to 1.04 at 127; bucket 99 gives about 0.939,
                // and argb clamps any channel pushed past 1.
                val shade = 0.58 + 0.46 * bucket / SHADE_STEPS
                palette += argb(r * shade, g * shade, b * shade)
                palette.lastIndex
            }
            faceColors[index / 3] = paletteIndex
            index += 3
        }

        // Bounds relative to the pivot: the largest horizontal distance in the x/z plane and the
        // vertical range, consumed by isOffScreen.
        var maxRadiusSq = 0.0
        var minY = Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        var position = 0
        while (position + 2 < positions.size) {
            val x = positions[position]
            val y = positions[position + 1]
            val z = positions[position + 2]
            val radiusSq = x * x + z * z
            if (radiusSq > maxRadiusSq) maxRadiusSq = radiusSq
            if (y < minY) minY = y
            if (y > maxY) maxY = y
            position += 3
        }
        // With no positions minY still holds MAX_VALUE, so both ends are reset to 0.
        if (minY > maxY) {
            minY = 0.0
            maxY = 0.0
        }
        triangleCount += faceColors.size
        // The anchor goes through lonToX and latToY; radius and the vertical bounds are scaled and
        // raised by elevation so they match the projected geometry.
        renderObjects += VenueRenderObject(
            lonToX(mapObject.longitude),
            latToY(mapObject.latitude),
            scale,
            cosRotation,
            sinRotation,
            mapObject.elevation,
            positions,
            indices,
            sqrt(maxRadiusSq) * scale,
            mapObject.elevation + minY * scale,
            mapObject.elevation + maxY * scale,
            faceColors,
        )
    }

    return VenueObjectScene(renderObjects, palette.toIntArray(), triangleCount)
}

/**
 * Clamps each channel to 0..1 before scaling to 0..255 and always sets full alpha.
 */
private fun argb(r: Double, g: Double, b: Double): Int {
    val red = (r.coerceIn(0.0, 1.0) * 255).roundToInt()
    val green = (g.coerceIn(0.0, 1.0) * 255).roundToInt()
    val blue = (b.coerceIn(0.0, 1.0) * 255).roundToInt()
    return 0xff000000.toInt() or (red shl 16) or (green shl 8) or blue
}

/** Projects every vertex of [obj] into [outX], [outY] and [outDepth], indexed by vertex. */
internal fun projectObjectPoints(
    obj: VenueRenderObject,
    projector: VenueProjector,
    anchorX: Double,
    anchorY: Double,
    outX: DoubleArray,
    outY: DoubleArray,
    outDepth: DoubleArray,
) {
    // Angle-sum identities give cos and sin of object yaw plus view rotation without calling
    // trigonometry per vertex.
    val cosTotal = obj.cosRotation * projector.cosRotation - obj.sinRotation * projector.sinRotation
    val sinTotal = obj.sinRotation * projector.cosRotation + obj.cosRotation * projector.sinRotation
    // Local coordinates times obj.scale, divided by metersPerPoint, give plane offsets from the
    // anchor.
    val scale = obj.scale / projector.metersPerPoint
    val heightScale = obj.elevation / projector.metersPerPoint
    val count = obj.positions.size / 3
    for (vertex in 0 until count) {
        val localX = obj.positions[vertex * 3]
        val localY = obj.positions[vertex * 3 + 1]
        val localZ = obj.positions[vertex * 3 + 2]
        // Writes screen x, y and depth for this vertex into slot vertex of the output arrays.
        projector.projectPlaneInto(
            anchorX + scale * (localX * cosTotal - localZ * sinTotal),
            anchorY + scale * (localX * sinTotal + localZ * cosTotal),
            heightScale + localY * scale,
            outX, outY, outDepth, vertex,
        )
    }
}

/** True when the 8 object-box corners all stay in front of the camera yet lie outside the screen bounds. */
private fun isOffScreen(
    obj: VenueRenderObject,
    projector: VenueProjector,
    anchorX: Double,
    anchorY: Double,
    triNear: Double,
): Boolean {
    // The bounds become a box of half-size radius around the anchor spanning bottom to top, in the
    // same units as the anchor.
    val radius = obj.horizontalRadius / projector.metersPerPoint
    val bottom = obj.bottom / projector.metersPerPoint
    val top = obj.top / projector.metersPerPoint
    var minSx = Double.MAX_VALUE
    var maxSx = -Double.MAX_VALUE
    var minSy = Double.MAX_VALUE
    var maxSy = -Double.MAX_VALUE
    // Bit 0 picks the x side, bit 1 the y side and bit 2 bottom or top, so the 8 values of corner
    // cover every box corner.
    for (corner in 0 until 8) {
        val cx = anchorX + if (corner and 1 == 0) -radius else radius
        val cy = anchorY + if (corner and 2 == 0) -radius else radius
        val cz = if (corner and 4 == 0) bottom else top
        val depth = projector.focal - projector.sinPitch * cy - projector.cosPitch * cz
        if (depth < triNear) return false // a corner behind the camera: bounding it loosely is not safe
        val f = projector.focal / depth
        val sx = projector.halfWidth + cx * f
        val sy = projector.halfHeight + f * (cy * projector.cosPitch - cz * projector.sinPitch)
        if (sx < minSx) minSx = sx
        if (sx > maxSx) maxSx = sx
        if (sy < minSy) minSy = sy
        if (sy > maxSy) maxSy = sy
    }
    // Off screen only when the whole projected box lies past one screen edge; boxes that straddle
    // an edge are kept.
    return maxSx < 0 || maxSy < 0 || minSx > projector.width || minSy > projector.height
}

/**
 * Draws all [scene] triangles: projects each object's vertices, culls back faces and near-clipped faces,
 * depth-sorts all faces together across objects (painter's algorithm, far first), then fills and strokes
 * runs of equal color as one path.
 */
internal fun drawVenueObjects(
    canvas: Canvas,
    scene: VenueObjectScene,
    projector: VenueProjector,
    paint: Paint,
    path: Path,
    triangles: TriangleBuffer,
) {
    if (scene.isEmpty) return
    // Sized for the case where no face is culled, so slot indices written below stay within the
    // arrays.
    triangles.ensure(scene.triangleCount)
    triangles.count = 0
    val triNear = projector.near * 0.2 // per-triangle backstop nearer than the camera's own clip
    for (obj in scene.objects) {
        val anchorX = projector.planeX(obj.x, obj.y)
        val anchorY = projector.planeY(obj.x, obj.y)
        // Skip objects whose center is behind the camera or whose bounds lie entirely off screen.
        if (projector.focal - projector.sinPitch * anchorY < projector.near ||
            isOffScreen(obj, projector, anchorX, anchorY, triNear)
        ) continue
        val verticesCount = obj.positions.size / 3
        // The projected-point arrays are reused and overwritten for each object, so faces must
        // read them before the next object is projected.
        triangles.ensurePoints(verticesCount)
        val x = triangles.projectedX
        val y = triangles.projectedY
        val depth = triangles.projectedDepth
        projectObjectPoints(obj, projector, anchorX, anchorY, x, y, depth)

        var face = 0
        while (face + 2 < obj.indices.size) {
            val a = obj.indices[face]
            val b = obj.indices[face + 1]
            val c = obj.indices[face + 2]
            val colorIndex = obj.faceColor[face / 3]
            face += 3
            // A face is dropped if any vertex is nearer than triNear; faces are never clipped,
            // only skipped.
            if (depth[a] < triNear || depth[b] < triNear || depth[c] < triNear) continue
            val ax = x[a]; val ay = y[a]
            val bx = x[b]; val by = y[b]
            val cx = x[c]; val cy = y[c]
            // Zero-area faces give 0 and are culled along with back faces.
            if ((bx - ax) * (cy - ay) - (cx - ax) * (by - ay) >= 0) continue // screen-space back-face cull
            val slot = triangles.count
            triangles.ax[slot] = ax.toFloat(); triangles.ay[slot] = ay.toFloat()
            triangles.bx[slot] = bx.toFloat(); triangles.by[slot] = by.toFloat()
            triangles.cx[slot] = cx.toFloat(); triangles.cy[slot] = cy.toFloat()
            triangles.color[slot] = colorIndex
            // Positive IEEE-754 doubles order like their bit patterns, so the high bits sort by depth
            // while the low bits carry the slot.
            triangles.sortKey[slot] = ((depth[a] + depth[b] + depth[c]) / 3.0).toRawBits().toLong() and DEPTH_BITS or slot.toLong()
            triangles.count++
        }
    }
    val count = triangles.count
    if (count == 0) return
    // Sorts only the filled entries; equal depths fall back to slot order through the low bits.
    triangles.sortKey.sort(0, count)
    paint.strokeWidth = 0.6f
    // Keys ascend by depth, so walking from the end paints the farthest faces first.
    var index = count - 1
    // Each pass gathers a run of consecutive sorted faces sharing a palette index into one path,
    // which keeps the painter's order between runs.
    while (index >= 0) {
        val color = triangles.color[(triangles.sortKey[index] and SLOT_BITS).toInt()]
        path.rewind()
        do {
            val slot = (triangles.sortKey[index] and SLOT_BITS).toInt()
            path.moveTo(triangles.ax[slot], triangles.ay[slot])
            path.lineTo(triangles.bx[slot], triangles.by[slot])
            path.lineTo(triangles.cx[slot], triangles.cy[slot])
            path.close()
            index--
        } while (index >= 0 && triangles.color[(triangles.sortKey[index] and SLOT_BITS).toInt()] == color)
        // The color index is a position in the scene palette built by venueRenderObjects.
        paint.color = scene.palette[color]
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE // stroke the same path to seal hairline cracks between triangles
        canvas.drawPath(path, paint)
    }
    // Leaves the shared paint in fill style for whatever draws with it next.
    paint.style = Paint.Style.FILL
}
