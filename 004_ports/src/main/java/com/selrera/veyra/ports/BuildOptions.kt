package com.selrera.veyra.ports

/** Options for building groups of port entries. */
data class BuildOptions(
    val workspaces: List<String> = emptyList(),
    val includeSystem: Boolean = false,
    val hidden: Set<Int> = emptySet(),
    val caseInsensitivePaths: Boolean = false,
    val selfPid: Long? = null,
    val now: Long = System.currentTimeMillis(),
)
