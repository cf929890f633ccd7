package de.melbetor.festivalapp.ui.map.vector

/**
 * Scratch buffers for clipping polygons against the projection's near plane.
 * Grows to the largest polygon seen, so tracing doesn't allocate once
 * warmed up.
 */
class ClipScratch {
    var planeX = DoubleArray(512)
    var planeY = DoubleArray(512)
    var cutX = DoubleArray(2 * 512)
    var cutY = DoubleArray(2 * 512)

    /**
     * This only grows. Only planeX is checked because all four arrays grow together. The cut
     * arrays stay twice as long: each edge adds its kept vertex and at most one crossing.
     */
    fun ensure(n: Int) {
        if (planeX.size >= n) return
        planeX = DoubleArray(n)
        planeY = DoubleArray(n)
        cutX = DoubleArray(2 * n)
        cutY = DoubleArray(2 * n)
    }
}
