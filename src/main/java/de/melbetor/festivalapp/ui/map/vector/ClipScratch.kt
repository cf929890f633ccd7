package de.melbetor.festivalapp.ui.map.vector

/**
 * Scratch buffers for clipping polygons against the projection's near plane.
 * Grows to the largest polygon seen, so tracing doesn't allocate once
 * warmed up.
 */
class ClipScratch {
    var planeX = DoubleArray(512)
    var planeY = DoubleArray(512)
    var cutX = DoubleArray(512 + 4)
    var cutY = DoubleArray(512 + 4)

    /**
     * This only grows. Only planeX is checked because all four arrays grow together, and the cut
     * arrays stay four longer.
     */
    fun ensure(n: Int) {
        if (planeX.size >= n) return
        planeX = DoubleArray(n)
        planeY = DoubleArray(n)
        cutX = DoubleArray(n + 4)
        cutY = DoubleArray(n + 4)
    }
}
