/*
 * Runs every Hotspots job against one shared project. Before all tests, a bundled bash script
 * builds a git repository in a temp dir and the project is opened. The first scan must end READY,
 * and then the tool window's content is moved into a visible JFrame. With PER_CLASS, one instance
 * and project serve every test, so tests that change settings or the period restore them in
 * finally and wait for the rescan. UI is driven on the EDT through edt, synthetic mouse clicks and
 * actions run with a project context. Notifications and popups are caught by watching
 * Notification.SHOWN and newly opened windows.
 */
package com.selrera.veyra.hotspots

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.testFramework.LightVirtualFile
import com.selrera.veyra.hotspots.ui.ListPanel
import com.selrera.veyra.hotspots.ui.MapPanel
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.Plugins
import standin.Projects
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/** Each Hotspots job, started as the stand-in IDE starts it, on a git repository with several authors. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HotspotsJobsTest {
    /**
     * Created once when the instance is built (PER_CLASS) and deleted in close.
     */
    private val dir: File = Files.createTempDirectory("hotspots").toFile()
    private lateinit var project: Project
    private lateinit var service: HotspotsService
    /**
     * Hosts the tool window content; ctx hands its root pane to actions, tied to the project
     * through a client property.
     */
    private val frame = JFrame()
    private val engine = "src/core/Engine.kt"

    @BeforeAll
    fun open() {
        // MouseEvent's class set-up takes the AWT lock: done here, before any window, it can't meet the toolkit thread.
        MouseEvent(JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)
        // With bash -c, "repo" becomes $0 and the directory $1 for the script.
        val script = javaClass.getResource("/hotspots-repo.sh")!!.readText()
        val p = ProcessBuilder("bash", "-c", script, "repo", dir.path).inheritIO().start()
        // A non-zero exit means the repository wasn't built, and every test would be meaningless.
        assertEquals(0, p.waitFor())
        project = Projects.open(dir)
        service = HotspotsService.of(project)
        // The first scan must finish READY before any UI is built on its result.
        scanned()
        edt {
            frame.rootPane.putClientProperty(Project::class.java, project)
            // show() creates the contents; their component is then moved into the frame, which
            // gives the treemap a real size so visibleRect has tiles to click.
            window.show()
            frame.contentPane.add(window.contentManager.component)
            frame.setSize(1400, 800)
            frame.isVisible = true
        }
    }

    @AfterAll
    fun close() { edt { frame.dispose() }; Projects.close(project); dir.deleteRecursively() }

    @Test
    fun `H1 scan on open reads the history and leaves out excluded folders, a plain folder says so`() {
        val a = service.analysis!!
        assertEquals(engine, a.ranked.first().path)
        assertTrue(a.byPath.keys.none { it.startsWith("vendor/") })
        // A path with a space and an accent must still be tracked, here with 2 commits.
        assertTrue(a.byPath.getValue("docs/café notes.md").commits == 2)
        // Commits within the default period; H9 gets 18 with period 0.
        assertEquals(17, a.commits)
        assertTrue(edt { texts(map) }.any { it.startsWith("17 commits by 4 people in the last year") })

        val plain = Files.createTempDirectory("plain").toFile()
        File(plain, "a.kt").writeText("fun a() {}\n")
        val other = Projects.open(plain)
        try {
            // A folder without git must end in NO_GIT rather than READY.
            waitUntil { HotspotsService.of(other).status == Status.NO_GIT }
            // The panel is registered with the other project so closing it disposes the panel.
            val otherMap = edt { MapPanel(other).also { Disposer.register(other, it) } }
            assertTrue(edt { texts(otherMap) }.contains("This project isn't a git repository."))
            val copy = ActionManager.getInstance().getAction("VeyraHotspots.CopyReport")
            // The copy action is checked through an event whose context carries the other project.
            assertFalse(edt { ActionManager.event(copy, ctx(other), "Toolbar", null).presentation.isEnabled })
        } finally { Projects.close(other); plain.deleteRecursively() }
    }

    @Test
    fun `H2 map colours by mode, filters, zooms through breadcrumbs and shows the selected tile`() {
        // An empty focus is the root, as the breadcrumb check below confirms.
        edt { map.focus("") }
        val modes = edt { map.all<JComboBox<*>>().first() }
        // Each colour mode set in the combo must reach the treemap and show its hint text.
        for (m in ColorMode.entries) {
            edt { modes.selectedItem = m }
            assertEquals(m, map.treemap.mode)
            assertTrue(edt { texts(map) }.any { it.contains(m.hint) })
        }
        // The query is trimmed, and filtering hides Engine.kt from every text.
        edt { map.all<com.intellij.ui.SearchTextField>().first().text = " util " }
        assertEquals("util", map.treemap.query)
        assertTrue(edt { texts(map) }.none { it.contains("Engine.kt") })
        edt { map.all<com.intellij.ui.SearchTextField>().first().text = "" }

        // Clicking just inside the src tile's corner zooms into src.
        val src = edt { map.treemap.visibleRect("src")!! }
        click(map.treemap, src.x + 4, src.y + 4)
        assertEquals("src", map.treemap.focus)
        // The root breadcrumb is an HTML link label with the project name.
        click(edt { map.all<JLabel>().first { it.text == "<html><a href=''>${project.name}</a></html>" } })
        assertEquals("", map.treemap.focus)

        val tile = edt { map.treemap.visibleRect(engine)!! }
        // A click at a tile's centre selects that file and fills the side panel.
        click(map.treemap, tile.x + tile.w / 2, tile.y + tile.h / 2)
        assertEquals(engine, map.treemap.selected)
        val side = edt { texts(map) }
        assertTrue(side.contains("Changes together with") && side.contains("Who knows it"))
        edt { map.all<AbstractButton>().first { it.text == "Open File" }.doClick() }
        assertEquals(engine, selectedPath())

        // A double-click on a ranked row opens its file: the second click lands where the first one did.
        edt { map.focus("") }
        // Rows are found by a fragment of their HTML text.
        val row = edt { map.all<JLabel>().first { "&nbsp;Strings.kt</b>" in it.text } }
        val panel = row.parent
        val at = edt { SwingUtilities.convertPoint(row, 3, 3, panel) }
        click(row)
        edt { panel.validate() }
        // The first click may rebuild the rows, so after validate the component now at the same
        // point receives the double-click.
        click(edt { SwingUtilities.getDeepestComponentAt(panel, at.x, at.y) }, count = 2)
        assertEquals("src/util/Strings.kt", selectedPath())
    }

    @Test
    fun `H3 list tabs fill and a double-click opens the files`() {
        // Contents 1 to 3 are list panels (0 is the map); each one's first JList is used.
        val (top, together, knowledge) = (1..3).map { i -> edt { window.contentManager.contents[i].component as ListPanel }.all<JList<*>>().first() }
        assertEquals(engine, (edt { top.model.getElementAt(0) } as ListPanel.Row.File).f.path)
        val pair = (edt { together.model.getElementAt(0) } as ListPanel.Row.Pair).c
        assertEquals(setOf(engine, "src/core/EngineTest.kt"), setOf(pair.a, pair.b))
        // Every row in the knowledge tab must be a File row, or the cast throws.
        val risks = edt { (0 until knowledge.model.size).map { (knowledge.model.getElementAt(it) as ListPanel.Row.File).f } }
        assertEquals("src/legacy/Old.kt" to Knowledge.LOST, risks.first().path to risks.first().knowledge)
        assertTrue(risks.any { it.path == "src/util/Strings.kt" })

        edt { together.selectedIndex = 0 }
        // Double-clicks inside the selected first row; both files of the pair must open.
        click(together, 5, 5, 2)
        assertTrue(listOf(pair.a, pair.b).all { FileEditorManager.getInstance(project).isFileOpen(service.fileFor(it)!!) })
    }

    @Test
    fun `H4 flames on the top files follow the count setting and the view redraws after a scan`() {
        // Runs every registered decorator on a node for rel, skips the first coloured fragment and
        // returns the next one's text, or null when no decorator added one.
        fun badge(rel: String): String? {
            val data = PresentationData(rel.substringAfterLast('/'))
            Plugins.DECORATORS.forEach { it.decorate(ProjectViewNode(project, service.fileFor(rel)), data) }
            return data.coloredText.drop(1).firstOrNull()?.text
        }
        assertEquals("  🔥 #1", badge(engine))
        assertEquals("  🔥 #2", badge(service.analysis!!.ranked[1].path))
        assertNull(badge("README.md"))
        val state = HotspotsSettings.of(project).state
        // With only one flame allowed, #2 loses its badge; finally restores the count to 10.
        state.flameCount = 1
        try { assertNull(badge(service.analysis!!.ranked[1].path)) } finally { state.flameCount = 10 }

        var redraws = 0
        // Counts project view refreshes, so the wait below proves a rescan redraws the view.
        ProjectView.getInstance(project).onRefresh = Runnable { redraws++ }
        edt { service.refresh() }
        scanned()
        waitUntil { redraws > 0 }
    }

    @Test
    fun `H5 status bar widget names the editor file's rank and its click shows it in the map`() {
        val factory = Plugins.WIDGET_FACTORIES.first { it.id == "VeyraHotspots.Widget" }
        assertTrue(factory.isAvailable(project))
        val label = edt { (factory.createWidget(project) as CustomStatusBarWidget).component as JLabel }
        // A file under an excluded folder hides the widget.
        open("vendor/lib/big.js")
        assertFalse(label.isVisible)
        open(engine)
        assertEquals("Hotspot #1", label.text)
        assertTrue(label.toolTipText.contains("Click to see it in the map"))
        // Cleared so the click has to set it.
        edt { map.treemap.selected = null }
        click(label)
        assertEquals(engine, map.treemap.selected)
    }

    @Test
    fun `H6 Explain Hotspot notifies level, rank and reasons with three links`() {
        open(engine)
        val n = notified { perform("VeyraHotspots.Explain") }
        assertEquals("Engine.kt: Critical hotspot (#1)", n.title)
        assertTrue(n.content.startsWith("Changed in 8 commits") && "Usually changes with EngineTest.kt" in n.content && "Last changed" in n.content)
        assertEquals(listOf("Show in Map", "File History", "Open Files That Change With It"), n.actions.map { it.templatePresentation.text })
        edt { map.treemap.selected = null }
        link(n, "Show in Map")
        assertEquals(engine, map.treemap.selected)
        link(n, "Open Files That Change With It")
        assertEquals("src/core/EngineTest.kt", selectedPath())
        // The history popup holds one row per commit, 8 here.
        assertEquals(8, items(popup { link(n, "File History") }).size)
        // Closes popup dialogs left open, so later popup() calls see only new windows.
        edt { Window.getWindows().filterIsInstance<JDialog>().forEach { it.dispose() } }
    }

    @Test
    fun `H7 Open Files That Change Together opens the coupled file`() {
        val test = service.fileFor("src/core/EngineTest.kt")!!
        // Closed first so the action has to reopen it.
        edt { FileEditorManager.getInstance(project).close(test) }
        open(engine)
        perform("VeyraHotspots.OpenTogether")
        assertTrue(FileEditorManager.getInstance(project).isFileOpen(test))
    }

    @Test
    fun `H8 File History lists the last commits and opens the chosen diff read-only`() {
        // Selects Strings.kt in the map, so File History acts on it.
        edt { map.reveal("src/util/Strings.kt") }
        val history = popup { edt { map.all<AbstractButton>().first { it.text == "File History" }.doClick() } }
        choose(history) { it.toString().contains("strings 3") }
        waitUntil { FileEditorManager.getInstance(project).selectedFiles.firstOrNull() is LightVirtualFile }
        val diff = FileEditorManager.getInstance(project).selectedFiles[0] as LightVirtualFile
        // The diff opens as a read-only in-memory file named after the file.
        assertTrue(diff.name.endsWith(" Strings.kt.diff") && !diff.isWritable)
        val text = String(diff.contentsToByteArray())
        assertTrue(text.startsWith("commit ") && "+fun s3() = \"3\"" in text)
    }

    @Test
    fun `H9 Change Period offers the periods and rescans on another`() {
        val periods = popup { edt { map.all<AbstractButton>().first { it.text == "Change Period" }.doClick() } }
        assertTrue(items(periods).contains("Last year  ✓"))
        try {
            // The period items are pairs; the one whose first value is 0 is picked.
            choose(periods) { (it as Pair<*, *>).first == 0 }
            scanned()
            assertEquals(0, service.months)
            // 18 commits by 5 people, against 17 by 4 in the default year.
            assertEquals(18 to 5, service.analysis!!.commits to service.analysis!!.authors)
        } finally {
            // Restores 12 months and rescans in finally, so later tests see the original analysis.
            HotspotsSettings.of(project).state.months = 12
            edt { service.refresh() }
            scanned()
        }
    }

    @Test
    fun `H10 Copy Hotspots Report puts Markdown on the clipboard`() {
        val n = notified { edt { map.all<AbstractButton>().first { it.text == "Copy Hotspots Report" }.doClick() } }
        assertTrue(n.content.startsWith("Hotspots report copied."))
        val md = CopyPasteManager.getInstance().contents.getTransferData(DataFlavor.stringFlavor) as String
        // The report starts with a heading naming the project, and Engine.kt is ranked first with
        // 8 commits.
        assertTrue(md.startsWith("## Code hotspots: ${project.name}\n") && "| 1 | `$engine` | 8 |" in md)
    }

    @Test
    fun `H11 settings page applies the left-out globs and rescans`() {
        val ep = Plugins.CONFIGURABLES.first { it.displayName() == "Hotspots Veyra" }
        val page = Plugins.create(ep.type(), project) as Configurable
        // The page's first text area holds the left-out globs.
        val area = edt { page.createComponent().all<JTextArea>().first() }
        val before = area.text
        try {
            // Replacing the globs with only util drops src/util and brings vendor back, showing
            // the default list had left vendor out.
            edt { area.text = "**/util/**"; assertTrue(page.isModified); page.apply() }
            scanned()
            assertTrue(service.analysis!!.byPath.keys.none { it.startsWith("src/util/") })
            assertTrue(service.analysis!!.byPath.keys.any { it.startsWith("vendor/") })
        } finally {
            // Puts the original globs back and rescans even when an assertion failed.
            edt { area.text = before; page.apply() }
            scanned()
        }
    }

    @Test
    fun `H12 Show Hotspots Map reveals the editor file in the map`() {
        open("src/app/Main.kt")
        edt { map.treemap.selected = null }
        perform("VeyraHotspots.ShowMap")
        assertTrue(window.isVisible)
        assertEquals("src/app/Main.kt", map.treemap.selected)
    }

    // ---- helpers

    private val window get() = ToolWindowManager.getInstance(project).getToolWindow("Hotspots")!!
    /**
     * Content 0 is always the map; H3 reads lists from 1 to 3.
     */
    private val map get() = window.contentManager.contents[0].component as MapPanel

    /**
     * Same as DeviceLab's helper: runs on the EDT and rethrows failures in the caller.
     */
    private fun <T> edt(f: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return f()
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(f) }
        return r!!.getOrThrow()
    }

    /**
     * The condition runs on the EDT; after 60 seconds check throws IllegalStateException "timed
     * out".
     */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!edt(cond)) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    /**
     * Waits for a status that is neither scanning nor idle, then requires READY, reporting the
     * service's error otherwise.
     */
    private fun scanned() {
        waitUntil { service.status != Status.SCANNING && service.status != Status.IDLE }
        assertEquals(Status.READY, service.status, service.error)
    }

    /**
     * Pre-order list of a component and all of its descendants.
     */
    private fun Component.tree(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.tree() } ?: emptyList())
    private inline fun <reified T> Component.all(): List<T> = tree().filterIsInstance<T>()

    /**
     * Label texts (a null text counts as empty) plus all text component contents.
     */
    private fun texts(c: Component) = c.all<JLabel>().map { it.text.orEmpty() } + c.all<JTextComponent>().map { it.text }

    /**
     * Actions get the frame's root pane for this project, or a bare panel carrying the other
     * project.
     */
    private fun ctx(p: Project = project): JComponent = if (p == project) frame.rootPane else javax.swing.JPanel().apply { putClientProperty(Project::class.java, p) }

    /**
     * Runs the action with the place "EditorPopup" and the context of this project.
     */
    private fun perform(id: String) = edt { ActionManager.perform(ActionManager.getInstance().getAction(id), ctx(), "EditorPopup", null) }

    private fun open(rel: String) = edt { FileEditorManager.getInstance(project).openFile(service.fileFor(rel)!!, true) }

    /**
     * Turns an absolute file path into a repository-relative one; backslashes in dir are
     * normalised first so the prefix matches.
     */
    private fun rel(path: String) = path.removePrefix(dir.path.replace('\\', '/') + "/")

    private fun selectedPath() = edt { FileEditorManager.getInstance(project).selectedFiles.first().path.let(::rel) }

    /**
     * Dispatches only a MOUSE_CLICKED event, with no press or release, so only click handlers
     * respond.
     */
    private fun click(c: Component, x: Double = 3.0, y: Double = 3.0, count: Int = 1) = edt {
        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x.toInt(), y.toInt(), count, false, MouseEvent.BUTTON1))
    }

    private fun click(c: Component, x: Int, y: Int, count: Int) = click(c, x.toDouble(), y.toDouble(), count)

    /**
     * Counts shown notifications first, waits for one more, then returns the newest.
     */
    private fun notified(f: () -> Unit): Notification {
        val before = Notification.SHOWN.size
        f()
        waitUntil { Notification.SHOWN.size > before }
        return Notification.SHOWN.last()
    }

    /**
     * Calls the notification link's action directly, with the frame as context.
     */
    private fun link(n: Notification, text: String) = edt {
        val a = n.actions.first { it.templatePresentation.text == text } as NotificationAction
        a.actionPerformed(ActionManager.event(a, frame.rootPane, "Notification", null), n)
    }

    /** The list of the popup that [open] brings up (a new window: it may have closed again when it lost the focus). */
    private fun popup(open: () -> Unit): JList<*> {
        // Windows open before the popup are remembered, so only a new JDialog's first JList is
        // taken.
        val before = edt { Window.getWindows().toSet() }
        open()
        var list: JList<*>? = null
        waitUntil { list = Window.getWindows().filter { it is JDialog && it !in before }.flatMap { it.all<JList<*>>() }.firstOrNull(); list != null }
        return list!!
    }

    /**
     * Renders each element with the list's own renderer and returns its label text, or toString
     * otherwise, so items match what the user sees, such as "Last year  ✓".
     */
    private fun items(l: JList<*>): List<String> =
        edt { (0 until l.model.size).map { (l.cellRenderer as javax.swing.ListCellRenderer<Any?>).getListCellRendererComponent(l as JList<Any?>, l.model.getElementAt(it), it, false, false).let { c -> (c as? JLabel)?.text ?: c.toString() } } }

    /**
     * Selects the first matching row, then clicks 2 px inside its cell bounds, as a user would.
     */
    private fun choose(l: JList<*>, pick: (Any?) -> Boolean) {
        edt {
            val i = (0 until l.model.size).first { pick(l.model.getElementAt(it)) }
            l.selectedIndex = i
            val r = l.getCellBounds(i, i)
            l.dispatchEvent(MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1))
        }
    }
}
