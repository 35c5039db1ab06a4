/*
 * Keeps per-project hotspot options as a persistent state component saved in hotspots-veyra.xml,
 * and turns the exclude text into regexes through globToRegex. Callers get the one instance per
 * project through of, then read or change state fields directly.
 */
package com.selrera.veyra.hotspots

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
@State(name = "HotspotsVeyra", storages = [Storage("hotspots-veyra.xml")])
class HotspotsSettings :
    SimplePersistentStateComponent<HotspotsSettings.Options>(Options()) {

    class Options : BaseState() {
        var months by property(12)
        var projectViewFlames by property(true)
        var flameCount by property(10)
        var statusBar by property(true)
        /**
         * Defaults to DEFAULT_EXCLUDES joined one per line. excludeGlobs trims each line and drops
         * blank ones, then compiles the rest again on every read.
         */
        var exclude by string(DEFAULT_EXCLUDES.joinToString("\n"))
        var maxCommits by property(20000)
    }

    /** Compiled exclude patterns, one glob per non-blank line. */
    val excludeGlobs: List<Regex>
        get() = (state.exclude ?: "")
            .lines().map { it.trim() }.filter { it.isNotEmpty() }
            .map(::globToRegex)

    companion object {
        fun of(project: Project): HotspotsSettings = project.service()
    }
}
