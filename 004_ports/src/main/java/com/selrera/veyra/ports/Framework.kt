package com.selrera.veyra.ports

/** A recognized framework / service. */
data class Framework(val id: String, val label: String, val kind: FrameworkKind)
