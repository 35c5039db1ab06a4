/*
 * MapPanel builds a hotspot tool window from the project's git analysis: a toolbar row, a
 * breadcrumb bar with a colour legend, the treemap, and a scrollable side panel. Data comes from
 * HotspotsService, and update() re-reads it whenever a HotspotsListener event arrives on the
 * project message bus. The view state (focus folder, selected file, filter query and colour mode)
 * lives on the treemap. Every handler changes that state and then calls renderCrumbs and/or
 * renderSide, which throw away their contents and rebuild them from it. Clicks on tiles,
 * breadcrumbs and side-panel rows all go through the same focus, select and reveal methods.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.Analysis
import com.selrera.veyra.hotspots.ColorMode
import com.selrera.veyra.hotspots.FileStat
import com.selrera.veyra.hotspots.HotspotsListener
import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.Knowledge
import com.selrera.veyra.hotspots.Level
import com.selrera.veyra.hotspots.Status
import com.selrera.veyra.hotspots.ago
import com.selrera.veyra.hotspots.heatRgb
import com.selrera.veyra.hotspots.level
import com.selrera.veyra.hotspots.periodLabel
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.SearchTextField
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import kotlin.math.roundToInt

/** The treemap: breadcrumb + a tile map of the focused folder + an insight panel. */
class MapPanel(private val project: Project) : SimpleToolWindowPanel(true, true), Disposable {

    /**
     * Read again on every update, so the panel always shows the service's latest analysis and
     * status.
     */
    private val service = HotspotsService.of(project)

    private val crumbs = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }
    private val subtitle = JBLabel().apply { foreground = UIUtil.getContextHelpForeground() }
    private val legend = JBLabel().apply { foreground = UIUtil.getContextHelpForeground() }
    private val side = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = JBUI.Borders.empty(8, 12)
    }
    /**
     * Tile clicks are handed back to select, openFile and focus, so the map and the side panel
     * change shared state the same way.
     */
    internal val treemap = TreemapComponent(::select, { openFile(project, it) }, ::focus)

    /**
     * The legend text comes from the mode's low, high and hint, so it must be rebuilt whenever the
     * mode changes.
     */
    private val modes = ComboBox(ColorMode.entries.toTypedArray()).apply {
        renderer = SimpleListCellRenderer.create("") { it.label }
        toolTipText = "What the colours show"
        addActionListener {
            treemap.mode = selectedItem as ColorMode
            updateLegend()
            renderSide()
        }
    }
    /**
     * The query is trimmed here and lowercased in topList, so surrounding spaces and letter case
     * never affect matching.
     */
    private val search = SearchTextField(false).apply {
        textEditor.emptyText.text = "Filter files"
        addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                treemap.query = text.trim(); renderSide()
            }
        })
    }

    init {
        // The registered VeyraHotspots.Toolbar action must be a DefaultActionGroup, or this cast
        // throws while the panel is being built.
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("VeyraHotspotsMap", ActionManager.getInstance().getAction("VeyraHotspots.Toolbar") as DefaultActionGroup, true)
            .apply { setTargetComponent(this@MapPanel) }

        val top = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(4, 8)
            add(JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                isOpaque = false
                add(toolbar.component)
                add(modes)
                add(search)
                add(subtitle)
            }, BorderLayout.WEST)
        }
        val bar = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(0, 12, 4, 12)
            add(crumbs, BorderLayout.WEST)
            add(legend, BorderLayout.EAST)
        }
        val north = JPanel(BorderLayout()).apply {
            add(top, BorderLayout.NORTH); add(bar, BorderLayout.SOUTH)
        }

        val center = JPanel(BorderLayout()).apply {
            add(JPanel(BorderLayout()).apply { border = JBUI.Borders.empty(0, 12, 10, 4); add(treemap) }, BorderLayout.CENTER)
            add(JBScrollPane(side).apply { preferredSize = JBUI.size(300, 200); border = JBUI.Borders.empty() }, BorderLayout.EAST)
        }

        setContent(JPanel(BorderLayout()).apply { add(north, BorderLayout.NORTH); add(center, BorderLayout.CENTER) })

        // connect(this) ties the subscription to this panel's disposal; calling update() straight
        // away fills the panel before the first event arrives.
        project.messageBus.connect(this).subscribe(HotspotsListener.TOPIC, HotspotsListener { update() })
        update()
    }

    private fun update() {
        val a = service.analysis
        treemap.analysis = a
        // Clears a selection whose path is missing from the new analysis, or when there is no
        // analysis, so the side panel never shows details for a file that has gone.
        if (treemap.selected != null && a?.byPath?.containsKey(treemap.selected) != true) treemap.selected = null
        // Only the idle case shows figures, for example "12,345 commits by 3 people in … · 842
        // files"; with a single author it reads "person".
        subtitle.text = when (service.status) {
            Status.SCANNING -> if (a == null) "Reading your git history…" else "Updating…"
            Status.NO_GIT -> "This project isn't a git repository."
            Status.FAILED -> "Couldn't read git history: ${service.error ?: "unknown error"}"
            else -> if (a != null) "${"%,d".format(a.commits)} commits by ${a.authors} ${if (a.authors == 1) "person" else "people"} in ${periodLabel(service.months)} · ${"%,d".format(a.files.size)} files" else ""
        }
        updateLegend(); renderCrumbs(); renderSide()
    }

    private fun updateLegend() {
        val m = treemap.mode
        // Five sample scores from 0 to 1 go through heatRgb, giving a small colour scale between
        // the mode's low and high labels.
        val swatch = listOf(0.0, 0.3, 0.52, 0.76, 1.0).joinToString("") { "<font color='#${hex(heatRgb(it))}'>■</font>" }
        legend.text = "<html>${m.low} $swatch ${m.high} · ${esc(m.hint)} · tile size = lines of code</html>"
    }

    /**
     * Clears the selection when the focus changes, since the selected file may lie outside the new
     * folder.
     */
    internal fun focus(path: String) { treemap.focus = path; treemap.selected = null; renderCrumbs(); renderSide() }
    private fun select(path: String?) { treemap.selected = path; renderSide() }

    /** Focuses the square for a file. */
    fun reveal(path: String) {
        // Ignores paths with no analysis entry, so links to unknown files do nothing.
        val a = service.analysis ?: return
        if (path !in a.byPath) return
        // The trailing slash stops focus "src" from matching "srcgen/x"; a file outside the
        // current folder resets the view to the root.
        if (treemap.focus.isNotEmpty() && !path.startsWith("${treemap.focus}/")) treemap.focus = ""
        // If the tile still isn't visible, focus moves to the file's folder; for "src/a/B.kt" that
        // is "src/a", and a root-level file gives "", the root.
        if (treemap.visibleRect(path) == null) treemap.focus = path.substringBeforeLast('/', "")
        select(path); renderCrumbs()
    }

    /**
     * Each crumb targets the path up to itself; focus "src/main/kotlin" gives the project link "",
     * then "src", "src/main" and "src/main/kotlin".
     */
    private fun renderCrumbs() {
        crumbs.removeAll()
        val parts = if (treemap.focus.isEmpty()) emptyList() else treemap.focus.split('/')
        crumbs.add(link(project.name, ""))
        parts.forEachIndexed { i, p ->
            crumbs.add(JBLabel("  ›  ").apply { foreground = UIUtil.getContextHelpForeground() })
            crumbs.add(link(p, parts.subList(0, i + 1).joinToString("/")))
        }
        crumbs.revalidate(); crumbs.repaint()
    }

    internal fun renderSide() {
        side.removeAll()
        val a = service.analysis
        // The file detail view shows only when the selected path resolves in the current analysis;
        // otherwise the ranked list is shown.
        val sel = if (a != null && treemap.selected != null) a.byPath[treemap.selected] else null
        if (a == null || sel == null) topList(a) else fileDetails(sel, a)
        // The glue takes up the spare height in the vertical BoxLayout, so the content stays at
        // the top.
        side.add(Box.createVerticalGlue())
        side.revalidate(); side.repaint()
    }

    private fun heading(text: String) = JBLabel(text).apply {
        font = JBUI.Fonts.label().asBold(); border = JBUI.Borders.empty(12, 0, 6, 0); alignmentX = 0f
    }
    /**
     * Every side-panel child sets alignmentX to 0; in a Y-axis BoxLayout, mixed alignments would
     * shift rows sideways.
     */
    private fun note(text: String) = JBLabel("<html>$text</html>").apply { foreground = UIUtil.getContextHelpForeground(); alignmentX = 0f }

    private fun topList(a: Analysis?) {
        side.add(JBLabel(if (treemap.focus.isEmpty()) "Top hotspots" else "Top hotspots in ${treemap.focus.substringAfterLast('/')}")
            .apply { font = JBUI.Fonts.label(14f).asBold(); alignmentX = 0f })
        side.add(note("Complex code that changes often.<br>Start refactoring here."))
        side.add(Box.createVerticalStrut(JBUI.scale(8)))
        // Without an analysis only the header and blurb appear.
        if (a == null) return

        val q = treemap.query.lowercase()
        val prefix = if (treemap.focus.isEmpty()) "" else "${treemap.focus}/"
        // Keeps the ranked order and filters by folder prefix and by a case-insensitive substring
        // of the path, at most 25 entries.
        val list = a.ranked.filter { it.path.startsWith(prefix) && (q.isEmpty() || it.path.lowercase().contains(q)) }.take(25)
        if (list.isEmpty()) side.add(note("No files changed in this period${if (q.isNotEmpty()) " match your filter" else ""}."))

        list.forEach { f ->
            val label = JBLabel("<html><b>${f.rank}.&nbsp;${esc(f.name)}</b><br>" +
                    "<font color='#${hex(UIUtil.getContextHelpForeground().rgb)}'>${esc(f.path)}</font></html>",
                Swatch(Color(heatRgb(f.score))), SwingConstants.LEFT)
            label.alignmentX = 0f
            label.border = JBUI.Borders.empty(4, 0)
            label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            label.addMouseListener(object : MouseAdapter() {
                // A single click reveals the file once the double-click interval has passed: the
                // reveal rebuilds this panel, and the second click would miss this row.
                private val single = Timer(Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval") as? Int ?: 500) { reveal(f.path) }
                    .apply { isRepeats = false }
                override fun mouseClicked(e: MouseEvent) {
                    // A double click reveals the file and opens it.
                    if (e.clickCount >= 2) { single.stop(); reveal(f.path); openFile(project, f.path) } else single.restart()
                }
            })
            side.add(label)
        }
    }

    private fun fileDetails(f: FileStat, a: Analysis) {
        // The level sets both the label text and its colour below.
        val lv = level(f.score)
        side.add(JBLabel("← Top hotspots").apply {
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED; alignmentX = 0f
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = select(null) })
        })
        side.add(JBLabel(f.name).apply { font = JBUI.Fonts.label(15f).asBold(); border = JBUI.Borders.emptyTop(8); alignmentX = 0f })
        side.add(note(esc(f.path)))
        // The "#rank ·" prefix appears only for a positive rank.
        side.add(JBLabel("${if (f.rank > 0) "#${f.rank} · " else ""}${lv.label}").apply {
            foreground = levelColor(lv); font = JBUI.Fonts.label().asBold()
            border = JBUI.Borders.emptyTop(6); alignmentX = 0f
        })

        side.add(heading("At a glance"))
        side.add(note("<b>${f.commits}</b> commits · <b>${"%,d".format(f.loc)}</b> lines · " +
                "<b>${f.maxDepth}</b> levels deep<br>Last changed ${ago(f.lastChange, a.until)}"))

        // This relies on authors having at least one entry whenever knowledge isn't SHARED and the
        // file has commits, since authors[0] names the single owner.
        if (f.knowledge != Knowledge.SHARED && f.commits > 0) {
            side.add(JBLabel("<html>${if (f.knowledge == Knowledge.LOST)
                "⚠ Only ${esc(f.authors[0].name)} has worked on this, and they haven't committed in over 6 months."
            else
                "Only ${esc(f.authors[0].name)} has changed this file. Pair on the next change to share what they know."}</html>").apply {
                foreground = levelColor(Level.CRITICAL); border = JBUI.Borders.emptyTop(8); alignmentX = 0f
            })
        }

        if (f.authors.isNotEmpty()) {
            side.add(heading("Who knows it"))
            // The total covers all authors, although only five are listed; coercing it to at least
            // 1 avoids division by zero. Changes of 30 and 10 show as 75% and 25%, and rounded
            // shares need not add up to 100.
            val total = f.authors.sumOf { it.changes }.coerceAtLeast(1)
            f.authors.take(5).forEach { au ->
                side.add(note("${esc(au.name)} · ${(au.changes * 100.0 / total).roundToInt()}% · ${au.commits} commits"))
            }
        }

        // Files most often changed together with this one come first, at most six; a degree of
        // 0.42 shows as 42%, and c.b is the partner file's path.
        val together = a.coupledWith(f.path).sortedByDescending { it.degree }.take(6)
        if (together.isNotEmpty()) {
            side.add(heading("Changes together with"))
            together.forEach { c ->
                side.add(JBLabel("<html><a href=''>${esc(c.b.substringAfterLast('/'))}</a> " +
                    "<font color='#${hex(UIUtil.getContextHelpForeground().rgb)}'>${(c.degree * 100).roundToInt()}% · ${c.shared} commits</font></html>").apply {
                    alignmentX = 0f; border = JBUI.Borders.empty(2, 0)
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    // Clicking a partner reveals it, which refocuses the map if needed and selects
                    // that file in place of this one.
                    addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = reveal(c.b) })
                })
            }
        }

        side.add(Box.createVerticalStrut(JBUI.scale(12)))
        side.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            alignmentX = 0f; isOpaque = false
            add(JButton("Open File").apply { addActionListener { openFile(project, f.path) } })
            add(JButton("File History").apply { addActionListener { showHistory(project, f.path) } })
        })
    }

    /**
     * Nothing to release here; the message bus connection is already tied to this Disposable.
     */
    override fun dispose() {}

    /**
     * The link text is escaped; an empty target focuses the project root.
     */
    private fun link(text: String, target: String) = JBLabel("<html><a href=''>${esc(text)}</a></html>").apply {
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = focus(target) })
    }
}
