/*
 * Bundles an analysis outcome and offers lookups over it: files indexed by path, only the files
 * with a positive rank, and couplings turned so a chosen path comes first.
 */
package com.selrera.veyra.hotspots

/** Result of an analysis: per-file stats, couplings and summary counts. */
class Analysis(
    val files: List<FileStat>,
    val coupling: List<Coupling>,
    val commits: Int,
    val authors: Int,
    val since: Long?,
    val until: Long,
    val maxCommits: Int,
    val maxComplexity: Int,
) {
    /**
     * If two FileStat entries share a path, associateBy keeps the last one.
     */
    val byPath: Map<String, FileStat> = files.associateBy { it.path }

    /**
     * Rebuilt on every access, and drops files whose rank is zero or less.
     */
    val ranked: List<FileStat>
        get() = files.filter { it.rank > 0 }

    /** Couplings involving [path], oriented so that [path] is always `a`. */
    fun coupledWith(path: String): List<Coupling> =
        coupling
            .filter { it.a == path || it.b == path }
            .map { if (it.a == path) it else it.copy(a = it.b, b = it.a) }
}
