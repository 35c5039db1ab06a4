package com.selrera.veyra.hotspots

/** Tunables for the coupling heuristics. */
data class Options(
    /** "Now" in ms. */
    val now: Long,
    /** Only analyze commits at/after this time (epoch ms); null = all history. */
    val since: Long?,
    /** Maximum number of files per commit. */
    val maxFilesPerCommit: Int = 40,
    /** Minimum shared commits for a pair to be considered. */
    val minShared: Int = 4,
    /** Minimum coupling degree. */
    val minDegree: Double = 0.4,
    /** Inactivity threshold in ms. Default 180 days. */
    val inactiveAfter: Long = 180 * DAY,
)
