package com.selrera.veyra.ports

/** A named section of findings shown in the panel. */
data class Group(val id: GroupId, val entries: List<PortEntry>)
