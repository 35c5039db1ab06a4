package com.selrera.veyra.hotspots

/** A pair of files that change together, with their shared commit count and coupling degree. */
data class Coupling(val a: String, val b: String, val shared: Int, val degree: Double)
