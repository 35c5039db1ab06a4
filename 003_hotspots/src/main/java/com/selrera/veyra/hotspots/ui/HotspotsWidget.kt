/*
 * Keeps a status-bar label in step with whichever file is selected in the editor. update()
 * re-reads the service's analysis and that file's stat whenever the hotspots topic publishes,
 * whenever the editor selection changes, and once at construction. The widget owns the message-bus
 * connection and closes it in dispose(). Clicking the label passes the current file's path to the
 * tool window.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.FileStat
import com.selrera.veyra.hotspots.HotspotsListener
import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.HotspotsSettings
import com.selrera.veyra.hotspots.Level
import com.selrera.veyra.hotspots.explain
import com.selrera.veyra.hotspots.level
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * The status-bar segment. It shows the rank of the file you are in, and stays
 * out of sight when the file has nothing to say.
 */
class HotspotsWidget(private val project: Project) : CustomStatusBarWidget {

    private val label = JBLabel().apply {
        border = JBUI.Borders.empty(0, 6)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // current() is read at click time, so the path is null when no file is selected or
                // the file has no stat.
                HotspotsToolWindowFactory.reveal(project, current()?.path)
            }
        })
    }

    /**
     * Both subscriptions share this connection, and it stays open until dispose() disconnects it.
     */
    private val connection = project.messageBus.connect()

    init {
        connection.subscribe(HotspotsListener.TOPIC, HotspotsListener { update() })
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) = update()
            })
        // Sets the label right away, before any event has arrived.
        update()
    }

    /**
     * Only the first selected file counts; this is null when nothing is selected or statFor
     * returns null.
     */
    private fun current(): FileStat? = FileEditorManager.getInstance(project)
        .selectedFiles.firstOrNull()?.let { HotspotsService.of(project).statFor(it) }

    private fun update() {
        val a = HotspotsService.of(project).analysis
        val f = current()
        // The label hides when the setting is off, no analysis exists yet, the file has no stat,
        // or the file has zero commits.
        if (!HotspotsSettings.of(project).state.statusBar || a == null || f == null || f.commits == 0) {
            label.isVisible = false
            return
        }
        val lv = level(f.score)
        label.isVisible = true
        label.icon = FLAME
        // Rank 7 shows "Hotspot #7"; rank 0 or 21 falls back to the level's label.
        label.text = if (f.rank in 1..20) "Hotspot #${f.rank}" else lv.label
        // A null foreground restores the label's default colour, so only the two top levels get
        // tinted.
        label.foreground = if (lv == Level.CRITICAL || lv == Level.HIGH) levelColor(lv) else null
        // Only the explain text goes through esc; the tooltipHtml output is inserted into the HTML
        // as it stands.
        label.toolTipText = "<html>${tooltipHtml(f, a)}<br><br>${esc(explain(f, a))}<br><br><i>Click to see it in the map</i></html>"
    }

    override fun ID() = HotspotsStatusBarFactory.ID
    override fun getComponent(): JComponent = label
    /**
     * Nothing to attach here, since the status bar takes the label through getComponent().
     */
    override fun install(statusBar: StatusBar) {}
    override fun dispose() = connection.disconnect()
}
