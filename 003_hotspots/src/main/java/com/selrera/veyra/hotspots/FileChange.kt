package com.selrera.veyra.hotspots

/** One file touched by a commit. */
data class FileChange(val path: String, val added: Int, val deleted: Int)
