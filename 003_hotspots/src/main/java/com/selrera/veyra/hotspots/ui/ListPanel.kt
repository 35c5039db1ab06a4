/*
 * Shows one tool-window list of analysis results, chosen by kind: ranked files, file pairs that
 * change together, or files with knowledge risk. update reads the service's current analysis and
 * refills the list model, both when the panel is created and whenever a HotspotsListener event
 * arrives on the project message bus. A custom renderer draws each row from its FileStat or
 * Coupling, and a double-click opens the row's file or both files of a pair.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.Coupling
import com.selrera.veyra.hotspots.FileStat
import com.selrera.veyra.hotspots.HotspotsListener
import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.Knowledge
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.DefaultListModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.SimpleTextAttributes
import com.intellij.icons.AllIcons
import com.selrera.veyra.hotspots.Level
import com.selrera.veyra.hotspots.level
import kotlin.math.roundToInt

/** A plain list: Top changed, Change together, or Knowledge risk. */
class ListPanel(private val project: Project, private val kind: ListKind) : SimpleToolWindowPanel(true, true) {

    /** Either a file row or a coupling row. */
    sealed interface Row {
        /**
         * Wraps one file's stats; KNOWLEDGE lists render it with an author icon and author text,
         * the other kinds with a coloured swatch and size figures.
         */
        data class File(val f: FileStat) : Row
        data class Pair(val c: Coupling) : Row
    }

    /**
     * Backing model of the list; update is its only writer and clears it before every refill.
     */
    private val model = DefaultListModel<Row>()
    private val list: JBList<Row> = JBList(model)
    private val service = HotspotsService.of(project)

    init {
        list.cellRenderer = object : ColoredListCellRenderer<Row>() {
            override fun customizeCellRenderer(
                l: javax.swing.JList<out Row>, row: Row, index: Int, selected: Boolean, focus: Boolean,
            ) {
                when (row) {
                    is Row.File -> {
                        val f = row.f
                        // The level derived from the score colours the swatch and supplies the
                        // label at the end of the detail text.
                        val lv = level(f.score)
                        icon = if (kind == ListKind.KNOWLEDGE) {
                            if (f.knowledge == Knowledge.LOST) AllIcons.General.Warning
                                else AllIcons.General.User
                        } else Swatch(levelColor(lv))
                        if (kind == ListKind.TOP) append("${f.rank}.  ", SimpleTextAttributes.GRAYED_BOLD_ATTRIBUTES)
                        append(f.name, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                        // Knowledge rows read the first entry of authors; LOST says that author
                        // has left, otherwise the file is shown as having that one author.
                        val detail = if (kind == ListKind.KNOWLEDGE) {
                            if (f.knowledge == Knowledge.LOST)
                                "${f.authors[0].name} has left · ${f.commits} commits"
                            else "only ${f.authors[0].name} · ${f.commits} commits"
                        } else {
                            "${f.commits} commits · ${"%,d".format(f.loc)} lines · ${lv.label}"
                        }
                        append("   $detail", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                        // Appends the folder part of the path, e.g. src/ui/Main.kt shows src/ui; a
                        // path with no slash shows an empty folder.
                        append("   " + f.path.substringBeforeLast('/', ""),
                            SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
                    }
                    is Row.Pair -> {
                        val c = row.c
                        // True when the two files sit in different folders, e.g. src/a/X.kt and
                        // src/b/Y.kt, which adds the across-folders note to the row.
                        val apart = c.a.substringBeforeLast('/', "") !=
                                c.b.substringBeforeLast('/', "")
                        // Degree picks the colour: 0.75 or more is critical, from 0.55 up to 0.75
                        // high, and anything lower medium.
                        icon = Swatch(levelColor(
                            if (c.degree >= 0.75) Level.CRITICAL
                            else if (c.degree >= 0.55) Level.HIGH else Level.MEDIUM))
                        // shortName is also given the other path of the pair, here and for the
                        // second name.
                        append(shortName(c.a, c.b), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                        append("  ↔  ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                        append(shortName(c.b, c.a), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                        // Degree is shown as a rounded percentage, e.g. 0.634 gives 63%, followed
                        // by the count of shared commits.
                        append("   ${(c.degree * 100).roundToInt()}% · ${c.shared} commits together" +
                                (if (apart) " · across folders" else ""),
                            SimpleTextAttributes.GRAYED_ATTRIBUTES)
                        // The tooltip lists both full paths, HTML-escaped, one per line.
                        toolTipText = "<html>${esc(c.a)}<br>${esc(c.b)}</html>"
                    }
                }
            }
        }
        list.emptyText.text = when (kind) {
            ListKind.TOP -> "No commits in this period yet"
            ListKind.COUPLING -> "No files change together often enough yet"
            ListKind.KNOWLEDGE -> "Every file has been changed by several people. Nice."
        }
        // Double-click opens the file (or both files for a pair)
        object : DoubleClickListener() {
            override fun onDoubleClick(e: java.awt.event.MouseEvent): Boolean {
                // With nothing selected the double-click is not handled and false is returned.
                val row = list.selectedValue ?: return false
                when (row) {
                    is Row.File -> openFile(project, row.f.path)
                    is Row.Pair -> { openFile(project, row.c.a); openFile(project, row.c.b) }
                }
                return true
            }
        }.installOn(list)
        setContent(JBScrollPane(list))
        // Short help text per view
        val help = when (kind) {
            ListKind.TOP -> "Complex code that changes often: where bugs live. Double-click to open."
            ListKind.COUPLING -> "Files that keep changing in the same commits, often a hidden dependency. Double-click to open both."
            ListKind.KNOWLEDGE -> "Files whose only author has left, then files only one person has changed."
        }
        setToolbar(JBLabel(help).apply { foreground = UIUtil.getContextHelpForeground(); border = JBUI.Borders.empty(6, 10) })

        // The connection is tied to the service as its disposable, so the subscription ends when
        // the service is disposed.
        project.messageBus.connect(service).subscribe(HotspotsListener.TOPIC, HotspotsListener { update() })
        // Initial fill, so the panel shows the current analysis without waiting for the next
        // event.
        update()
    }

    private fun update() {
        model.clear()
        // With no analysis yet the list stays empty and shows the kind's empty text.
        val a = service.analysis ?: return
        when (kind) {
            // Ranked files and couplings keep the analysis's own order; only the first 100 are
            // shown.
            ListKind.TOP -> a.ranked.take(100).forEach { model.addElement(Row.File(it)) }
            ListKind.COUPLING -> a.coupling.take(100).forEach { model.addElement(Row.Pair(it)) }
            // Keeps files that are not shared and have at least three commits, puts LOST files
            // first and then higher scores, and caps the list at 100.
            ListKind.KNOWLEDGE -> a.files
                .filter { it.knowledge != Knowledge.SHARED && it.commits >= 3 }
                .sortedWith(compareBy<FileStat> { if (it.knowledge == Knowledge.LOST) 0 else 1 }
                    .thenByDescending { it.score })
                .take(100)
                .forEach { model.addElement(Row.File(it)) }
        }
    }
}
