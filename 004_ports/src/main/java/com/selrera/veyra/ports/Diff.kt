package com.selrera.veyra.ports

/** What changed between two consecutive snapshots. */
data class Diff(val added: List<PortEntry>, val removed: List<PortEntry>)
