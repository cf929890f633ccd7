package de.melbetor.festivalapp.data.map

import kotlin.math.abs

/**
 * Perspektivische Projektion für die Festival-Karte. Die für alle Punkte gleichen Terme
 * werden einmal im Konstruktor berechnet.
 */
class VenueProjector(camera: VenueCamera, width: Double, height: Double) {
    val width: Double
    val height: Double
    val world: Double
    val centerX: Double
    val centerY: Double
    val cosRotation: Double
    val sinRotation: Double
    val focal: Double
    val cosPitch: Double
    val sinPitch: Double
    val halfWidth: Double
    val halfHeight: Double
    val near: Double
    val planeLimit: Double
    val metersPerPoint: Double
    val isFlat: Boolean
    // Rotation und Weltgröße zusammengefasst, damit planeX/planeY weniger multiplizieren.
    val worldCos: Double
    val worldSin: Double

    init {
        this.width = width
        this.height = height
        world = worldSize(camera.zoom)
        centerX = lonToX(camera.lon)
        centerY = latToY(camera.lat)
        cosRotation = Math.cos(camera.rotation)
        sinRotation = Math.sin(camera.rotation)
        focal = camera.focal(height)
        cosPitch = Math.cos(camera.pitch)
        sinPitch = Math.sin(camera.pitch)
        halfWidth = width / 2.0
        halfHeight = height / 2.0
        near = camera.near(height)
        // Ohne Neigung gibt es keine Grenze in der Ebene.
        planeLimit = if (sinPitch < 1e-6) Double.MAX_VALUE else (focal - near) / sinPitch
        metersPerPoint = metersPerPixel(camera.lat, camera.zoom)
        // Uses the same 1e-6 threshold as planeLimit; keep the two in step.
        isFlat = sinPitch < 1e-6
        worldCos = cosRotation * world
        worldSin = world * sinRotation
    }

    /** Gedrehte Ebenen-x-Koordinate relativ zur Kameramitte. */
    fun planeX(nx: Double, ny: Double): Double {
        // Rotates the offset from the camera centre by the camera rotation. worldCos and worldSin
        // already include the world size.
        return (nx - centerX) * worldCos - (ny - centerY) * worldSin
    }

    /** Gedrehte Ebenen-y-Koordinate relativ zur Kameramitte. */
    fun planeY(nx: Double, ny: Double): Double {
        return (nx - centerX) * worldSin + (ny - centerY) * worldCos
    }

    fun screenX(px: Double, py: Double): Double {
        // This is the z = 0 form of projectPlane. It has no near check, so a point whose
        // denominator reaches zero gives an infinite result.
        return halfWidth + px * (focal / (focal - py * sinPitch))
    }

    fun screenY(py: Double): Double {
        return halfHeight + (py * cosPitch) * (focal / (focal - py * sinPitch))
    }

    /** Projiziert einen Punkt der geneigten Ebene; z hebt ihn über die Ebene. */
    fun projectPlane(x: Double, y: Double, z: Double): Projected {
        // Lifting a point by z brings it closer to the camera, so its depth shrinks.
        val depth = focal - y * sinPitch - z * cosPitch
        // A depth of zero or below gives an infinite or sign-flipped scale. Callers must check
        // depth against near.
        val scale = focal / depth
        return Projected(
            halfWidth + x * scale,
            halfHeight + (y * cosPitch - z * sinPitch) * scale,
            depth,
            scale,
        )
    }

    /** Wie [projectPlane], schreibt aber in vorhandene Puffer statt ein Objekt zu erzeugen. */
    fun projectPlaneInto(x: Double, y: Double, z: Double, outX: DoubleArray, outY: DoubleArray, outDepth: DoubleArray, i: Int) {
        val depth = focal - y * sinPitch - z * cosPitch
        val scale = focal / depth
        outX[i] = halfWidth + x * scale
        outY[i] = halfHeight + (y * cosPitch - z * sinPitch) * scale
        outDepth[i] = depth
    }

    fun projectXY(nx: Double, ny: Double): Projected {
        return projectPlane(planeX(nx, ny), planeY(nx, ny), 0.0)
    }

    /** Projiziert einen Weltpunkt; `null`, wenn er vor der Nahgrenze liegt oder nicht endlich ist. */
    fun projectVisible(lon: Double, lat: Double): Projected? {
        val projected = projectXY(lonToX(lon), latToY(lat))
        // Negative depth, meaning behind the camera, also fails this check. Otherwise its mirrored
        // coordinates would pass.
        if (projected.depth < near) return null
        // This is false for NaN and infinity, so it only accepts finite coordinates.
        if (abs(projected.x) <= Double.MAX_VALUE && abs(projected.y) <= Double.MAX_VALUE) return projected
        return null
    }

    /**
     * Wie [projectVisible] auf Bodenhöhe, schreibt die Bildschirmkoordinaten aber nach `out[0]`
     * und `out[1]`. Liefert `false`, wenn der Punkt nicht sichtbar ist.
     */
    fun projectVisibleInto(lon: Double, lat: Double, out: FloatArray): Boolean {
        val nx = lonToX(lon)
        val ny = latToY(lat)
        val px = planeX(nx, ny)
        val py = planeY(nx, ny)
        // This is projectPlane inlined with z = 0, so no Projected object is created per point.
        val depth = focal - py * sinPitch
        if (depth < near) return false   // hinter/neben der Kamera
        val scale = focal / depth
        val sx = halfWidth + px * scale
        val sy = halfHeight + (py * cosPitch) * scale
        if (!(abs(sx) <= Double.MAX_VALUE && abs(sy) <= Double.MAX_VALUE)) return false
        // out needs at least two elements. On a false return it is left untouched.
        out[0] = sx.toFloat()
        out[1] = sy.toFloat()
        return true
    }
}
