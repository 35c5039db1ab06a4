/*
 * Builds the hotspots tool window's helpers: a theme-aware color per Level, six-digit hex text for
 * colors, opening a project-relative path through HotspotsService, and short tile labels that gain
 * a parent directory when names collide or are generic.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.Level
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import java.awt.Color

/** Hotspots palette tuned for legibility on light and dark JB themes. */
fun levelColor(lv: Level): Color = when (lv) {
    // JBColor takes the light-theme value first and the dark-theme value second.
    Level.CRITICAL -> JBColor(0xD6264A, 0xFF4F6D) // red
    Level.HIGH     -> JBColor(0xC2410C, 0xFF8A50) // orange
    Level.MEDIUM   -> JBColor(0x7A2BD0, 0xB48CFF) // purple
    Level.LOW      -> JBColor(0x0E6B80, 0x6FB3C8) // teal
    Level.NONE     -> JBColor.GRAY
}

fun openFile(project: Project, rel: String) {
    // If fileFor returns null nothing opens; otherwise the editor opens it with focus.
    HotspotsService.of(project).fileFor(rel)?.let {
        FileEditorManager.getInstance(project).openFile(it, true)
    }
}

/**
 * The mask drops the alpha byte, so 0xFF123456 gives "123456".
 */
fun hex(rgb: Int) = String.format("%06x", rgb and 0xFFFFFF)

/**
 * A compact label for a tile: just the base name. If [other] has the same
 * base name, or the name is GENERIC (`page`, `+page`, `layout`, `mod`…), the
 * parent dir is added so the label stays distinguishable.
 */
fun shortName(path: String, other: String? = null): String {
    val name = path.substringAfterLast('/')
    // With other null the comparison fails, so only a generic name adds the parent.
    val ambiguous = other?.substringAfterLast('/') == name || GENERIC.matches(name)
    if (!ambiguous) return name
    val parent = path.substringBeforeLast('/', "")
    // Example: "src/routes/+page.svelte" gives "routes/+page.svelte", while a top-level "main.kt"
    // stays "main.kt".
    return if (parent.isEmpty()) name else "${parent.substringAfterLast('/')}/$name"
}

/**
 * Only names with exactly one extension match, so "index.test.ts" is not generic.
 */
private val GENERIC = Regex(
    "^(page|index|route|layout|loading|error|mod|main|lib|__init__|\\+page|\\+layout|\\+server|default|styles?|types?|utils?|constants?)\\.[^.]+$",
)
