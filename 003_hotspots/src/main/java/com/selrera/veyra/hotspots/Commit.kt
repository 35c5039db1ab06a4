package com.selrera.veyra.hotspots

/** One commit's parsed identity plus the files it touched. */
data class Commit(
    val hash: String,
    val time: Long,
    val author: String,
    val email: String,
    val files: List<FileChange>,
)
