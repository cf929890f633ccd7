/*
 * Stores one frame's triangles as parallel arrays: three float screen vertices, a colour and a
 * sort key per slot, plus double per-point projection scratch. count marks how many slots are in
 * use. ensure and ensurePoints replace undersized arrays with new zeroed ones without copying old
 * contents, so they must run before a frame is filled, not midway.
 */
package de.melbetor.festivalapp.ui.map.vector

/**
 * Reusable scratch for the projected frame's triangles, each with its
 * colour and a sort key.
 */
class TriangleBuffer(capacity: Int = 4096) {
    var count = 0
    var ax = FloatArray(capacity)
    var ay = FloatArray(capacity)
    var bx = FloatArray(capacity)
    var by = FloatArray(capacity)
    var cx = FloatArray(capacity)
    var cy = FloatArray(capacity)
    var color = IntArray(capacity)
    var sortKey = LongArray(capacity)

    // Per-point projection scratch, grown separately by ensurePoints.
    var projectedX = DoubleArray(capacity)
    var projectedY = DoubleArray(capacity)
    var projectedDepth = DoubleArray(capacity)

    /**
     * Only ax is checked because all eight triangle arrays are replaced together, and none of them
     * ever shrinks.
     */
    fun ensure(capacity: Int) {
        if (ax.size >= capacity) return
        ax = FloatArray(capacity)
        ay = FloatArray(capacity)
        bx = FloatArray(capacity)
        by = FloatArray(capacity)
        cx = FloatArray(capacity)
        cy = FloatArray(capacity)
        color = IntArray(capacity)
        sortKey = LongArray(capacity)
    }

    /**
     * Point arrays follow the vertex count, independent of the triangle count.
     */
    fun ensurePoints(capacity: Int) {
        if (projectedX.size >= capacity) return
        projectedX = DoubleArray(capacity)
        projectedY = DoubleArray(capacity)
        projectedDepth = DoubleArray(capacity)
    }
}
