/*
 * Drives each Aura job end to end through the plug-in's real wiring. Host events from HostEvents
 * and Projects go in. The tests check what comes out: move ids, totals, notifications, the status
 * bar label, the tool window page, the clipboard and the card images. Every test starts from an
 * empty AuraService state with a clock read from the now field, and moves now forward to cross
 * caps, day boundaries and timeouts. Asynchronous UI is checked by polling with waitFor, page
 * scripts run on the JavaFX thread through js, and Swing work runs through invokeAndWait.
 */
package com.selrera.veyra.aura

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.selrera.veyra.aura.MoveId.*
import com.selrera.veyra.aura.git.AuraGitListener
import com.selrera.veyra.aura.ui.AuraToolWindowFactory
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.web.WebView
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.HostEvents
import standin.Plugins
import standin.Projects
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.*

/** One test per Aura job, through the plug-in as the stand-in IDE joins it (run under xvfb-run for the page). */
class AuraJobsTest {
    @TempDir lateinit var dir: Path
    private var project: Project? = null
    // A getter, not a stored value. The service is application-wide, so its state carries across
    // tests until fresh reloads it.
    private val aura get() = service<AuraService>()
    // Noon on a fixed day in the system time zone. Fourteen hours on from it is local 02:00 of the
    // next day, which A1's night and streak checks rely on.
    private val t0 = LocalDateTime.parse("2026-03-10T12:00").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // The clock the service reads: fresh hands it a lambda over this field, so later assignments
    // move time for it.
    private var now = t0

    @BeforeEach
    fun fresh() {
        // Empty stored state, so totals, caps, streaks and history from an earlier test cannot
        // leak in.
        aura.loadState(AuraService.Stored())
        aura.now = { now }
        aura.cardTarget = null
        // Shown notifications pile up in a shared list, and tests assert its exact size and
        // contents.
        Notification.SHOWN.clear()
    }

    @AfterEach
    fun close() {
        project?.let(Projects::close)
        TestDialogManager.setTestDialog(null)
    }

    private fun open(): Project = Projects.open(dir.toFile()).also { project = it }
    private fun ids() = aura.getAura().events.map { it.id }
    private fun file(name: String, text: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByIoFile(dir.resolve(name).toFile().apply { writeText(text) })!!
    private fun doc(f: VirtualFile): Document = FileDocumentManager.getInstance().getDocument(f)!!
    private fun clipboard() = CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.stringFlavor)
    private fun perform(id: String) = ActionManager.perform(ActionManager.getInstance().getAction(id), null, "MainMenu", null)
    private fun window(p: Project): ToolWindow = ToolWindowManager.getInstance(p).getToolWindow("Aura")!!
    // Depth-first with each parent before its children, so the list follows layout order. A8's
    // destructuring of three checkboxes relies on this.
    private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())

    // Polls every 50 ms until get returns something other than null or false, treating exceptions
    // as not ready yet. Returns that value, or fails with timed out after ms, which is 20 s by
    // default.
    private fun <T : Any> waitFor(ms: Long = 20_000, get: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            runCatching(get).getOrNull()?.takeIf { it != false }?.let { return it }
            if (System.currentTimeMillis() > end) fail<Unit>("timed out")
            Thread.sleep(50)
        }
    }

    // Runs the one action with this text on the Swing event thread. A missing or repeated text
    // makes single throw.
    private fun click(n: Notification, text: String) {
        val a = n.actions.single { it.templateText == text } as NotificationAction
        SwingUtilities.invokeAndWait { a.actionPerformed(ActionManager.event(a, null, "Notification", null), n) }
    }

    /** Opens the tool window and waits until the page has drawn the current total. */
    private fun page(p: Project): WebView {
        window(p).show()
        val browser = waitFor { AuraToolWindowFactory.browser(p) }
        // Showing the window is not enough, because the page loads asynchronously. This waits
        // until the browser reports the current total before any script runs.
        waitFor { browser.renderedTotal == aura.getAura().total }
        return (browser.component as JFXPanel).scene.root as WebView
    }

    // executeScript must run on the JavaFX thread. The future carries the result back and bounds
    // the wait to 10 s.
    private fun js(view: WebView, script: String): Any? {
        val result = CompletableFuture<Any?>()
        Platform.runLater { result.complete(view.engine.executeScript(script)) }
        return result.get(10, TimeUnit.SECONDS)
    }

    // The card file may not be there or whole yet, so this retries until ImageIO decodes it, then
    // gives width to height.
    private fun png(f: File) = waitFor { ImageIO.read(f) }.let { it.width to it.height }

    @Test
    fun `A1 edits, saves, builds, test runs and cleared errors earn aura`() {
        val p = open()
        val js = file("a.js", "let a = 1\n")
        val big = file("big.txt", "x\n".repeat(60))
        // Each insert falls on a new minute, so these are 25 active minutes and the 25th earns
        // LOCKED_IN.
        for (i in 1..25) { now = t0 + i * 60_000L; doc(js).insertString(0, " ") }   // 25 active minutes
        // A new local day at night. Its first positive move carries the streak on from yesterday's
        // award, which is why STREAK comes before NIGHT_OWL.
        now = t0 + 14 * 3_600_000L                                                  // 02:00 the next day
        doc(js).insertString(0, "debugger;\n")
        // This save holds the debugger line, which gives DEBUGGER_LEFT. The expected list has
        // CLEAN_SAVE only after the second save.
        HostEvents.saveAll()
        // Removes characters 2 to 119, the last 59 of the 60 x lines, for DELETED_LINES.
        doc(big).deleteString(2, 120)
        HostEvents.saveAll()
        // Both flags false is a passing build. The next test shows that true first gives
        // BUILD_FAILED and true second gives nothing.
        HostEvents.build(p, false, false)
        HostEvents.runTests(p, "passed")
        // Clearing only counts for a file open in an editor and at least 10 s after the report;
        // the next test checks both limits.
        FileEditorManager.getInstance(p).openFile(js, true)
        HostEvents.reportProblems(p, js)
        now += 10_000
        HostEvents.clearProblems(p, js)
        assertEquals(listOf(LOCKED_IN, STREAK, NIGHT_OWL, DEBUGGER_LEFT, DELETED_LINES, CLEAN_SAVE, BUILD_PASSED, TESTS_PASSED, CLEARED_ERRORS), ids())
        assertEquals(81, aura.getAura().total)
    }

    @Test
    fun `A1 aborted builds, empty or stopped runs, short or closed errors and problem files earn nothing, roast off drops losses`() {
        val p = open()
        val f = file("a.kt", "val a = 1\n")
        // With roast off, the failed build and failed tests just below are dropped rather than
        // recorded as losses.
        aura.settings.roast = false
        HostEvents.build(p, true, false)
        HostEvents.runTests(p, "failed")
        aura.settings.roast = true
        HostEvents.build(p, false, true)
        HostEvents.runTests(p, "empty")
        HostEvents.runTests(p, "stopped")
        HostEvents.reportProblems(p, f)
        now += 10_000
        HostEvents.clearProblems(p, f)                       // not open in an editor
        FileEditorManager.getInstance(p).openFile(f, true)
        HostEvents.reportProblems(p, f)
        now += 9_999
        // 9,999 ms is one short of the 10 s minimum.
        HostEvents.clearProblems(p, f)                       // under 10 s
        HostEvents.reportProblems(p, f)
        doc(f).insertString(0, " ")
        // f still has reported problems, so saving it gives no CLEAN_SAVE.
        HostEvents.saveAll()                                 // a problem file is no clean save
        assertEquals(emptyList<MoveId>(), ids())
        // The same two failures as at the start, now with roast on, so both losses are recorded.
        HostEvents.build(p, true, false)
        HostEvents.runTests(p, "failed")
        assertEquals(listOf(BUILD_FAILED, TESTS_FAILED), ids())
    }

    @Test
    fun `A2 status bar widget flashes the award, then shows the total, tooltip and opens the tool window`() {
        val p = open()
        val factory = Plugins.WIDGET_FACTORIES.single { it.id == "AuraVeyra.Widget" }
        assertTrue(factory.isAvailable(p))
        val widget = factory.createWidget(p) as CustomStatusBarWidget
        val label = widget.component as JLabel
        val bar = object : StatusBar {
            override fun updateWidget(widgetId: String) {}
        }
        SwingUtilities.invokeAndWait { widget.install(bar) }
        try {
            HostEvents.build(p, false, false)
            // The label first flashes the award just given.
            waitFor { label.text == "+10 aura · Build passed" }
            // After 3.5 s of clock time the label falls back to the total.
            now += 3_500
            waitFor { label.text == "10 aura" }
            // 10 of the 100 needed for Side Character is the 10%.
            assertTrue(label.toolTipText.contains("10% of the way to <b>Side Character</b> (100)"), label.toolTipText)
            assertTrue(label.toolTipText.contains("Today: <b>+10</b>"), label.toolTipText)
            SwingUtilities.invokeAndWait { label.dispatchEvent(MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) }
            waitFor { window(p).isVisible }
        } finally {
            Disposer.dispose(widget)
        }
    }

    @Test
    fun `A3 the page draws the summary and reports each total it drew`() {
        val p = open()
        HostEvents.build(p, false, false)
        val view = page(p)
        val text = js(view, "document.body.innerText") as String
        for (s in listOf("10 aura", "NPC", "Just spawned in.", "10% of the way to", "Build passed", "Builds passed", "just now"))
            assertTrue(text.contains(s), s)
        HostEvents.runTests(p, "passed")
        // 10 from the build plus 20 for the tests; the page redraws and reports the new total.
        waitFor { AuraToolWindowFactory.browser(p)?.renderedTotal == 30 }
    }

    @Test
    fun `A3 without a browser the label panel shows the summary and copies the caption`() {
        val p = open()
        HostEvents.build(p, false, false)
        // Turns the browser off so the label panel is built. The property is cleared in finally so
        // later tests get the page again.
        System.setProperty("standin.jcef", "false")
        try {
            window(p).show()
            val panel = waitFor { window(p).contentManager.contents.singleOrNull()?.component }
            val body = all(panel).filterIsInstance<JLabel>().first()
            assertTrue(body.text.contains("<h1>10 aura</h1><h2>NPC</h2>"), body.text)
            HostEvents.runTests(p, "passed")
            // The same label is updated in place after the next award.
            waitFor { body.text.contains("<h1>30 aura</h1>") && body.text.contains("+20 · Tests passed. W.") }
            SwingUtilities.invokeAndWait { all(panel).filterIsInstance<JButton>().single { it.text == "Copy Aura Caption" }.doClick() }
            assertEquals(aura.caption(), clipboard())
        } finally {
            System.clearProperty("standin.jcef")
        }
    }

    @Test
    fun `A4 the card is drawn 1200 x 630 from the page's button and from the rank-up notification`() {
        val p = open()
        // 95 aura, 5 short of Side Character, so the build below ranks up.
        aura.loadState(AuraService.Stored().apply { total = 95 })
        val view = page(p)
        val fromButton = dir.resolve("button.png").toFile()
        aura.cardTarget = fromButton.toPath()
        // Finds the Share card button by its text and clicks it. The share also copies the
        // caption, which is checked next.
        js(view, "Array.prototype.find.call(document.querySelectorAll('button'), function (b) { return b.textContent == 'Share card' }).click()")
        assertEquals(1200 to 630, png(fromButton))
        assertEquals(aura.caption(), clipboard())

        val fromRankUp = dir.resolve("rankup.png").toFile()
        aura.cardTarget = fromRankUp.toPath()
        HostEvents.build(p, false, false)
        click(Notification.SHOWN.single { it.title == "Rank up: Side Character" }, "Share Aura Card")
        assertEquals(1200 to 630, png(fromRankUp))
    }

    @Test
    fun `A5 Copy Aura Caption puts the caption on the clipboard from the action and the page`() {
        val p = open()
        HostEvents.build(p, false, false)
        perform("AuraVeyra.CopyCaption")
        assertEquals(aura.caption(), clipboard())
        assertTrue(aura.caption().startsWith("My code aura: 10 (NPC "), aura.caption())
        assertEquals("Aura caption copied.", Notification.SHOWN.last().content)

        val view = page(p)
        // Empties the clipboard so the final check proves the page's button wrote the caption.
        CopyPasteManager.getInstance().setContents(StringSelection(""))
        // The first button on the page copies the caption, as the notification awaited below
        // confirms.
        js(view, "document.querySelector('button').click()")
        waitFor { Notification.SHOWN.last().content == "Caption copied. Paste it with your aura card." }
        assertEquals(aura.caption(), clipboard())
    }

    @Test
    fun `A6 Reset My Aura asks, then zeroes the aura and keeps the settings`() {
        val p = open()
        HostEvents.build(p, false, false)
        aura.settings.roast = false
        // Answering no keeps the 10 aura from the build.
        TestDialogManager.setTestDialog(TestDialog.NO)
        perform("AuraVeyra.Reset")
        assertEquals(10, aura.getAura().total)
        var asked = ""
        TestDialogManager.setTestDialog { asked = it; Messages.YES }
        perform("AuraVeyra.Reset")
        assertEquals("Reset your aura to 0? Your rank, streak and history go too.", asked)
        // Reset yields the default state, while settings such as roast survive.
        assertEquals(AuraState(), aura.getAura())
        assertFalse(aura.settings.roast)
    }

    @Test
    fun `A7 Show Aura opens and fills the tool window`() {
        val p = open()
        perform("AuraVeyra.Show")
        waitFor { window(p).isVisible && window(p).contentManager.contentCount == 1 }
    }

    @Test
    fun `A8 the settings page applies at once`() {
        val p = open()
        val ep = Plugins.CONFIGURABLES.single { it.displayName == "Aura Veyra" }
        val page = Plugins.create(ep.type, null) as Configurable
        val root = page.createComponent()
        // The three checkboxes in layout order are enabled, roast and status bar, and all start
        // selected.
        val (enabled, roast, bar) = all(root).filterIsInstance<JCheckBox>()
        assertTrue(enabled.isSelected && roast.isSelected && bar.isSelected)
        enabled.isSelected = false
        bar.isSelected = false
        all(root).filterIsInstance<JComboBox<*>>().single().selectedItem = "all"
        assertTrue(page.isModified)
        var heard = 0
        // Counts AuraListener events. The connection is tied to the project, so it ends when the
        // project closes.
        ApplicationManager.getApplication().messageBus.connect(p).subscribe(AuraListener.TOPIC, AuraListener { heard++ })
        page.apply()
        // apply publishes one change, not one per edited setting.
        assertEquals(1, heard)
        assertEquals(Triple(false, false, "all"), Triple(aura.settings.enabled, aura.settings.statusBar, aura.settings.notifications))
        // With the status bar setting off, the factory no longer offers the widget.
        assertFalse(Plugins.WIDGET_FACTORIES.single { it.id == "AuraVeyra.Widget" }.isAvailable(p))
        HostEvents.build(p, false, false)
        assertEquals(emptyList<MoveId>(), ids())
    }

    @Test
    fun `A9 rank-ups notify with Share and Open, all mode notifies each move of 10+, off none`() {
        val p = open()
        aura.loadState(AuraService.Stored().apply { total = 95 })
        HostEvents.build(p, false, false)
        // 95 plus 10 is 105. A rank-up is the only notification under the default mode.
        val n = Notification.SHOWN.single()
        assertEquals("Rank up: Side Character" to "Getting some screen time. You have 105 aura.", n.title to n.content)
        assertEquals(listOf("Share Aura Card", "Open Aura"), n.actions.map { it.templateText })
        click(n, "Open Aura")
        waitFor { window(p).isVisible }
        // Clicking Open Aura takes the notification out of the shown list.
        assertFalse(n in Notification.SHOWN)

        aura.settings.notifications = "all"
        HostEvents.runTests(p, "passed")
        doc(file("a.txt", "a\n")).insertString(0, " ")
        HostEvents.saveAll()                                 // +1: no notification
        // Only the +20 for tests is notified: the +1 save is under 10, and the rank-up
        // notification was removed above.
        assertEquals(listOf("+20 aura · Tests passed. W."), Notification.SHOWN.map { it.content })

        aura.loadState(AuraService.Stored().apply { total = 295; notifications = "off" })
        HostEvents.build(p, false, false)
        assertEquals(1, Notification.SHOWN.size)
    }

    @Test
    fun `A10 commits count once from the reflog, not amends nor the HEAD found at start`() {
        // Runs git in the temp directory with a fixed identity and fails unless it exits 0.
        fun git(vararg args: String, env: Map<String, String> = emptyMap()) {
            val pb = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(dir.toFile())
            pb.environment().putAll(env)
            assertEquals(0, pb.inheritIO().start().waitFor())
        }
        // Waits until the listener has read the reflog entry of the current HEAD (the hashes it has checked).
        val seen = AuraGitListener::class.java.getDeclaredField("seen").apply { isAccessible = true }.get(null) as Set<*>
        // Waits until the current HEAD hash is in seen, so each git step starts only after the
        // listener has handled the previous one.
        fun headRead() = String(ProcessBuilder("git", "rev-parse", "HEAD").directory(dir.toFile()).start().inputStream.readAllBytes())
            .trim().let { h -> waitFor { h in seen } }
        git("init", "-q")
        file("a.txt", "a\n")
        git("add", ".")
        // This commit exists before the project opens, so it is the HEAD found at start and is not
        // counted.
        git("commit", "-qm", "feat: start the project off", env = mapOf("GIT_COMMITTER_DATE" to "2020-01-01T00:00:00"))
        open()
        headRead()
        git("commit", "-q", "--allow-empty", "-m", "feat(aura): count commits from the reflog")
        waitFor { ids() == listOf(COMMIT, GOOD_COMMIT_MESSAGE) }
        headRead()
        // An amend moves HEAD but is no new commit, so no event is expected.
        git("commit", "-q", "--amend", "--allow-empty", "-m", "feat(aura): count commits from the reflog, amended")
        headRead()
        git("commit", "-q", "--allow-empty", "-m", "wip")
        // wip adds COMMIT and BAD_COMMIT_MESSAGE; the amend added nothing in between.
        waitFor { ids().size == 4 }
        assertEquals(listOf(COMMIT, GOOD_COMMIT_MESSAGE, COMMIT, BAD_COMMIT_MESSAGE), ids())
    }
}
