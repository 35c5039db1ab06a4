/*
 * Mutable node: size is a var and the children list can be edited.
 */
package com.selrera.veyra.hotspots

/** A node in the directory tree; leaves are files, internal nodes are directories. */
class TreeNode(
    val name: String,
    val path: String,
    var size: Long,
    val children: MutableList<TreeNode>? = null, // non-null ⇒ directory
) {
    /**
     * A children list that is empty but not null still counts as a directory.
     */
    val isDir: Boolean get() = children != null
}
