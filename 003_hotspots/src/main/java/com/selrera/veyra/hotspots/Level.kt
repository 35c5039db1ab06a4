/*
 * Declared hottest first, so CRITICAL has ordinal 0; label holds display wording.
 */
package com.selrera.veyra.hotspots

/** How hot a file is, in words instead of raw scores. */
enum class Level(val label: String) {
    CRITICAL("Critical hotspot"),
    HIGH("Hotspot"),
    MEDIUM("Warm"),
    LOW("Cool"),
    NONE("Not changed"),
}
