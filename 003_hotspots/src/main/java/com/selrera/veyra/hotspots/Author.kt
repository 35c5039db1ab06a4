/*
 * Holds one author's running counts of changes and commits and their last timestamp.
 */
package com.selrera.veyra.hotspots

data class Author(
    val name: String,
    val email: String,
    var changes: Int = 0,
    var commits: Int = 0,
    var last: Long = 0,
)
