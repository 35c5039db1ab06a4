package com.selrera.veyra.ports

/** One immutable scan result, indexed by port and by PID. */
data class Snapshot(
    val entries: List<PortEntry>,
    val byPort: Map<Int, List<PortEntry>>,
    val byPid: Map<Long, List<PortEntry>>,
    val takenAt: Long,
)
