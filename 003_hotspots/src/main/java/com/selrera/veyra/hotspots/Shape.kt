package com.selrera.veyra.hotspots

/** Shape of a file: lines of code, complexity and maximum depth. */
data class Shape(val loc: Int, val complexity: Int, val maxDepth: Int)
