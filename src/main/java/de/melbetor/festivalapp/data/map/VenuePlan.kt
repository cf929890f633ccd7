package de.melbetor.festivalapp.data.map

import de.melbetor.festivalapp.data.backend.ApiClient
import kotlin.math.max
import kotlin.math.min

/**
 * A venue plan: map features grouped per layer plus their labels, decoded
 * into the world frame (see [RawPlan] for the serialized form).
 */
class VenuePlan(
    val version: String,
    /** Layer name → its features, in the plan's layer order. */
    val layers: Map<String, List<PlanFeature>>,
    val labels: List<PlanLabel>,
    val attribution: String,
) {
    /**
     * Summed on every access, not cached.
     */
    val featureCount: Int get() = layers.values.sumOf { it.size }

    /** [labels] grouped by kind, built lazily on first access. */
    val labelsByKind: Map<String, List<PlanLabel>> by lazy { labels.groupBy { it.kind } }

    companion object {
        /** Decode a serialized plan body (UTF-8 text) into world-frame geometry. */
        fun decode(data: ByteArray): VenuePlan {
            // Malformed UTF-8 bytes are replaced, not rejected; a body that does not match RawPlan
            // makes the JSON decode throw.
            val raw = ApiClient.json.decodeFromString(RawPlan.serializer(), data.decodeToString())
            // A missing or short origin falls back to 0.0 per axis.
            val originLon = raw.origin.getOrNull(0) ?: 0.0
            val originLat = raw.origin.getOrNull(1) ?: 0.0
            // Coordinates are delta-encoded integer lon/lat offsets from the
            // origin, divided by the plan's scale.
            fun decodeFlat(flat: List<Int>): DoubleArray {
                // Same length as the input; with an odd count the trailing slot stays 0.0.
                val out = DoubleArray(flat.size)
                var lon = 0
                var lat = 0
                var i = 0
                while (i + 1 < flat.size) {
                    // Offsets are running sums: [10, 20, 5, -3] gives (10, 20), then (15, 17).
                    lon += flat[i]; lat += flat[i + 1]
                    out[i] = lonToX(originLon + lon / raw.scale)
                    out[i + 1] = latToY(originLat + lat / raw.scale)
                    i += 2
                }
                return out
            }
            val layers = raw.layers.mapValues { (_, features) ->
                features.map { f ->
                    val coords = f.map(::decodeFlat)
                    // Sentinels: a feature with no points keeps min above max, an inverted box.
                    var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE
                    var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
                    for (part in coords) {
                        var i = 0
                        while (i + 1 < part.size) {
                            x0 = min(x0, part[i]); x1 = max(x1, part[i])
                            y0 = min(y0, part[i + 1]); y1 = max(y1, part[i + 1])
                            i += 2
                        }
                    }
                    PlanFeature(coords, x0, y0, x1, y1)
                }
            }
            val labels = raw.labels.map { l ->
                val line = l.l?.let(::decodeFlat)
                val point = l.p?.let(::decodeFlat)
                // Bounding box over all of the label's geometry.
                var bx0 = Double.MAX_VALUE; var by0 = Double.MAX_VALUE
                // Same sentinels: a label with neither line nor point keeps an inverted box.
                var bx1 = -Double.MAX_VALUE; var by1 = -Double.MAX_VALUE
                for (pts in listOfNotNull(line, point)) {
                    var i = 0
                    while (i + 1 < pts.size) {
                        bx0 = min(bx0, pts[i]); bx1 = max(bx1, pts[i])
                        by0 = min(by0, pts[i + 1]); by1 = max(by1, pts[i + 1])
                        i += 2
                    }
                }
                // Anchor fraction along the line: the pinned la/1000
                // (clamped to 0..1), else the straightest stretch of the
                // line, else 0.
                val anchorT = l.la?.let { (it / 1000.0).coerceIn(0.0, 1.0) }
                    ?: line?.let(::straightestT) ?: 0.0
                // The anchor point on the line, precomputed once per label.
                val anchorPoint = line?.let { pointAtT(it, anchorT) }
                // With no line, or a line pointAtT rejects (under two points or zero length),
                // anchorSegment is -1 and anchorPointX/anchorPointY are 0.0.
                PlanLabel(
                    text = l.t,
                    kind = l.k,
                    minZoom = l.z,
                    maxZoom = l.zx ?: Double.MAX_VALUE,
                    line = line,
                    point = point,
                    anchorT = anchorT,
                    minX = bx0, minY = by0, maxX = bx1, maxY = by1,
                    anchorSegment = anchorPoint?.get(0)?.toInt() ?: -1,
                    anchorPointX = anchorPoint?.get(1) ?: 0.0,
                    anchorPointY = anchorPoint?.get(2) ?: 0.0,
                )
            }
            // A missing version becomes empty; a missing attribution gets the OpenStreetMap
            // credit.
            return VenuePlan(
                version = raw.version ?: "",
                layers = layers,
                labels = labels,
                attribution = raw.attribution ?: "© OpenStreetMap-Mitwirkende (ODbL)",
            )
        }
    }
}
