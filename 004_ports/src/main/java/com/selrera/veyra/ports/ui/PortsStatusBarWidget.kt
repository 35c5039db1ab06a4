/*
 * Shows a status-bar count of listening apps, leaving out entries marked protected, with a tooltip
 * that lists up to eight of them. install keeps the status bar and subscribes to PortsService with
 * this widget as owner. Each new snapshot replaces the cached one and asks the status bar to
 * redraw this widget, which calls getText and getTooltipText again. A click activates the tool
 * window whose id is "Ports".
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortEntry
import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.Snapshot
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.Consumer
import java.awt.Component
import java.awt.event.MouseEvent

/**
 * The "N ports" entry in the IDE status bar.
 *
 * The subscription to the service is tied to this widget, so it ends when the widget is disposed.
 */
internal class PortsStatusBarWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.TextPresentation {
    /**
     * Same string as the factory's getId.
     */
    override fun ID(): String = "VeyraPorts.Widget"

    override fun getPresentation(): StatusBarWidget.TextPresentation = this

    private var snapshot: Snapshot? = null
    private var statusBar: StatusBar? = null

    override fun install(statusBar: StatusBar) {
        this.statusBar = statusBar
        // The second callback argument is ignored; only the newest snapshot is kept.
        PortsService.get().subscribe(this) { next, _ ->
            snapshot = next
            statusBar.updateWidget(ID())
        }
    }

    override fun dispose() {
        statusBar = null
    }

    /**
     * Before the first snapshot arrives this is an empty list, so the text reads "0 ports".
     * Protected entries are dropped from both the count and the tooltip.
     */
    private fun apps(): List<PortEntry> = snapshot?.entries.orEmpty().filter { !it.protected }

    override fun getText(): String {
        val n = apps().size
        // For example, 1 gives "1 port" and 0 or 3 give "0 ports" or "3 ports".
        return if (n == 1) "1 port" else "$n ports"
    }

    override fun getAlignment(): Float = Component.CENTER_ALIGNMENT

    override fun getTooltipText(): String {
        val apps = apps()
        if (apps.isEmpty()) return "No apps are listening on a port. Click to open Ports."
        // Each line shows the framework label if there is one, else the process name. With 10
        // apps, 8 lines are shown and then an ellipsis line.
        val lines = apps.take(8).joinToString("<br>") { e ->
            val who = e.framework?.label ?: e.process.name
            ":${e.port} $who"
        }
        return "<html><b>Ports in use</b><br>$lines${if (apps.size > 8) "<br>…" else ""}</html>"
    }

    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer {
        ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null)
    }
}
