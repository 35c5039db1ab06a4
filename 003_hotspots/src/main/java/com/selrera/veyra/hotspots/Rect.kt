/*
 * Geometry record with point hit-testing.
 */
package com.selrera.veyra.hotspots

/** One laid-out rectangle; files are leaves, dirs are frames. */
data class Rect(
    val path: String,
    val name: String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val dir: Boolean,
    val depth: Int,
) {
    /**
     * Half-open test: left and top edges count, right and bottom do not, so side-by-side
     * rectangles never both match a point on their shared edge.
     */
    fun contains(px: Double, py: Double): Boolean =
        px >= x && px < x + w && py >= y && py < y + h
}
