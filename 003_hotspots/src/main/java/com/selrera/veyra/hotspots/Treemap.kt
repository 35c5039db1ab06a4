/*
 * Turns file paths with line counts into a directory tree and lays it out as nested rectangles.
 * buildTree splits each path into directory nodes, sums sizes bottom-up, then merges chains of
 * single-child directories. layoutTreemap walks that tree, giving each directory padding and an
 * optional header strip, and passes the children to squarify, which packs them into rows. Sizes
 * must be summed before layout, because directory nodes start at zero.
 */
package com.selrera.veyra.hotspots

import kotlin.math.max
import kotlin.math.min

internal fun buildTree(files: List<Pair<String, Int>>): TreeNode {
    val root = TreeNode("", "", 0, ArrayList())
    for ((path, loc) in files) {
        val parts = path.split('/')
        var node = root
        for (i in 0 until parts.size - 1) {
            val dirPath = parts.subList(0, i + 1).joinToString("/")
            // Only directory nodes are matched, so a file and a directory with the same name stay
            // separate children.
            var child = node.children!!.find { it.isDir && it.name == parts[i] }
            if (child == null) { child = TreeNode(parts[i], dirPath, 0, ArrayList()); node.children!!.add(child) }
            node = child
        }
        // A file with zero or negative lines still counts as 1, so every leaf gets a positive
        // area.
        node.children!!.add(TreeNode(parts.last(), path, max(1, loc).toLong()))
    }
    fun sum(n: TreeNode): Long {
        val c = n.children
        // Leaves have null children and keep their own size; directories become the sum of their
        // subtrees.
        if (c != null) n.size = c.sumOf { sum(it) }
        return n.size
    }
    sum(root)
    // Merges chains of single-child directories into one node ("a/b").
    fun compact(n: TreeNode): TreeNode {
        val c = n.children ?: return n
        val nc = c.map { compact(it) }; c.clear(); c.addAll(nc)
        // The root, with its empty path, is never merged. For example, "src" holding only the
        // directory "main" becomes "src/main", with main's path and children.
        if (n.path.isNotEmpty() && c.size == 1 && c[0].isDir) {
            val only = c[0]
            return TreeNode("${n.name}/${only.name}", only.path, only.size, only.children)
        }
        return n
    }
    return compact(root)
}

// Squarified treemap: items (sorted by descending area) are laid out in rows along the shorter side,
// a row grows while the worst aspect ratio does not get worse.
private fun squarify(items: List<Pair<TreeNode, Double>>, x0: Double, y0: Double, w0: Double, h0: Double,
                     emit: (TreeNode, Double, Double, Double, Double) -> Unit) {
    var x = x0; var y = y0; var w = w0; var h = h0
    var i = 0
    while (i < items.size) {
        val side = min(w, h)
        fun worst(row: List<Pair<TreeNode, Double>>): Double {
            val s = row.sumOf { it.second }
            val mx = row.maxOf { it.second }; val mn = row.minOf { it.second }
            return max((side * side * mx) / (s * s), (s * s) / (side * side * mn))
        }
        val row = mutableListOf(items[i])
        var cw = worst(row)
        var j = i + 1
        while (j < items.size) {
            row.add(items[j]); val nw = worst(row)
            // Once an added item makes the worst ratio higher, it is removed and begins the next
            // row.
            if (nw > cw) { row.removeAt(row.size - 1); break }
            cw = nw; j++
        }
        val rs = row.sumOf { it.second }
        // When the box is wider than tall, the row becomes a column of width rs/h. For example, an
        // area of 200 in a height of 10 gives a column 20 wide, and the remaining width shrinks by
        // that amount.
        if (w >= h) {
            val rw = rs / h; var ry = y
            for ((n, a) in row) { val rh = a / rw; emit(n, x, ry, rw, rh); ry += rh }
            x += rw; w -= rw
        } else {
            val rh = rs / w; var rx = x
            for ((n, a) in row) { val rw = a / rh; emit(n, rx, y, rw, rh); rx += rw }
            y += rh; h -= rh
        }
        i = j
    }
}

internal fun layoutTreemap(root: TreeNode, width: Double, height: Double, header: Double = 16.0, pad: Double = 2.0): List<Rect> {
    val out = ArrayList<Rect>()
    fun place(node: TreeNode, x: Double, y: Double, w: Double, h: Double, depth: Int) {
        // A box under one unit wide or high is dropped together with all its descendants.
        if (w < 1 || h < 1) return
        val children = node.children
        if (children == null) {
            out.add(Rect(node.path, node.name, x, y, w, h, false, depth)); return
        }
        var ix = x; var iy = y; var iw = w; var ih = h
        if (node.path.isNotEmpty()) {
            out.add(Rect(node.path, node.name, x, y, w, h, true, depth))
            // Without room for a header, the inner box is inset by pad on all four sides.
            val showHeader = w > 44 && h > header * 2
            ix += pad; iw -= pad * 2
            val top = if (showHeader) header else pad
            iy += top; ih -= top + pad
            if (iw < 1 || ih < 1) return
        }
        val kids = children.filter { it.size > 0 }.sortedByDescending { it.size }
        val total = kids.sumOf { it.size }.toDouble(); if (total <= 0) return
        // Turns line counts into areas so the children exactly fill the inner box. For example, a
        // 100x50 box with 1000 lines total gives 5 area units per line.
        val scale = (iw * ih) / total
        val items = kids.map { it to (it.size * scale) }
        squarify(items, ix, iy, iw, ih) { child, cx, cy, cw, ch -> place(child, cx, cy, cw, ch, depth + 1) }
    }
    place(root, 0.0, 0.0, width, height, 0)
    return out
}
