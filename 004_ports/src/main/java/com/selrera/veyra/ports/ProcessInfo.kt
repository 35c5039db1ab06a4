/*
 * Describes one process by pid and name, plus an optional command, path and working directory.
 */
package com.selrera.veyra.ports

data class ProcessInfo(
    val pid: Long,
    val name: String,
    val command: String? = null,
    val path: String? = null,
    val cwd: String? = null,
    val owned: Boolean,
)
