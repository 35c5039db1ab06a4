/*
 * Holds one file's history figures; only rank can change after construction, starting at 0.
 */
package com.selrera.veyra.hotspots

/** Statistics for one file over the read history. */
data class FileStat(
    val path: String,
    val commits: Int,
    val churn: Int,
    val loc: Int,
    val complexity: Int,
    val maxDepth: Int,
    val lastChange: Long?,
    val authors: List<Author>,
    val mainShare: Double,
    val score: Double,
    val knowledge: Knowledge,
    var rank: Int = 0,
) {
    /**
     * Last path segment: "src/a/B.kt" gives "B.kt", and a path with no slash stays whole.
     */
    val name: String get() = path.substringAfterLast('/')
}
