package com.selrera.veyra.ports

/** One detected process holding a listening port on this machine. */
data class PortEntry(
    /** Stable identity of the entry. */
    val key: String,
    val port: Int,
    /** All bind addresses. */
    val addresses: List<String>,
    val pid: Long,
    val process: ProcessInfo,
    val framework: Framework?,
    val localOnly: Boolean,
    /** Whether the entry is protected. */
    val protected: Boolean,
    /** Workspace root the process belongs to, if any. */
    val workspace: String?,
)
