/*
 * Runs the nine Ports jobs end to end: real python servers on loopback, driven through the
 * service, the tool window tree, the status bar widget, notifications and actions, as a user
 * would. Each test opens a fresh project folder `home`, starts servers there or in the shared
 * `away` folder, then waits for scans with `scanned` or `published` before reading the tree or
 * snapshot. The user's choices are scripted through TestDialogManager. Browser and reveal requests
 * are read from captured stdout. Settings live on the application and the tests toggle them, so
 * `open` resets them and `setUp`/`tearDown` save and restore the refresh interval.
 */
package com.selrera.veyra.ports.ui

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.ui.TestInputDialog
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ToolWindowManager
import com.selrera.veyra.ports.PortEntry
import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.PortsSettings
import com.selrera.veyra.ports.Snapshot
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import standin.Plugins
import standin.Projects
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/** Jobs P1–P9, each started as a user starts it, on python servers this test starts on loopback. */
class PortsJobsTest {
    companion object {
        private lateinit var tmp: File
        private var seconds = 0

        /** Listens on the given ports, first renaming the process (as lsof and ss see it) when a name is given. */
        private const val LISTEN = "import socket,sys,time;c=sys.argv[1];c and open('/proc/self/comm','w').write(c);" +
            "ss=[socket.create_server(('127.0.0.1',int(p))) for p in sys.argv[2:]];time.sleep(300)"

        @JvmStatic @BeforeAll
        fun setUp() {
            // The canonical path is used so that the workspace paths the scan reports can be
            // compared with `home.path` as plain strings.
            tmp = Files.createTempDirectory("ports").toFile().canonicalFile
            seconds = PortsSettings.get().state.refreshSeconds
            // A 2-second refresh keeps the waits for repeated scans short. The earlier value is
            // kept in `seconds` for tearDown.
            PortsSettings.get().state.refreshSeconds = 2
        }

        @JvmStatic @AfterAll
        fun tearDown() {
            tmp.deleteRecursively()
            PortsSettings.get().state.refreshSeconds = seconds
        }
    }

    private lateinit var home: File
    private lateinit var away: File
    private lateinit var project: Project
    private val servers = mutableListOf<Process>()
    private val am get() = ActionManager.getInstance()

    @BeforeEach
    fun open() {
        // The nanoTime suffix gives each test its own project folder, so a server left from an
        // earlier test cannot land in "This Project".
        home = File(tmp, "shop${System.nanoTime()}").apply { mkdirs() }
        away = File(tmp, "elsewhere").apply { mkdirs() }
        // Earlier tests switch these settings and hide ports, so each test starts from system
        // ports hidden, start notifications on and nothing hidden.
        PortsSettings.get().state.apply { showSystem = false; notifyOnStart = true; hiddenPorts.clear() }
        Notification.SHOWN.clear()
        project = Projects.open(home)
    }

    @AfterEach
    fun close() {
        // Servers are killed and reaped before the project closes, so no port stays held into the
        // next test.
        servers.forEach { it.destroyForcibly().waitFor() }
        TestDialogManager.setTestDialog(null)
        TestDialogManager.setTestInputDialog(null)
        edt { Projects.close(project) }
    }

    /**
     * Binding port 0 lets the system choose an unused loopback port. The socket closes at once,
     * freeing the number for the server.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** `python3 -m http.server` in [dir], or with [count] ports or a [name] the LISTEN script; waits until it answers. */
    private fun serve(dir: File, count: Int = 1, name: String? = null): List<Int> {
        val ports = List(count) { freePort() }
        // The LISTEN script runs only for several ports or a process name. A plain single port
        // uses http.server, which the scan reports as a Python server.
        val command = if (count == 1 && name == null) listOf("python3", "-m", "http.server", "--bind", "127.0.0.1", "${ports[0]}")
        else listOf("python3", "-c", LISTEN, name ?: "") + ports.map { "$it" }
        servers += ProcessBuilder(command).directory(dir)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // A port counts as ready once a TCP connect to it succeeds, within the 20-second limit of
        // await.
        ports.forEach { p -> await("port $p") { runCatching { Socket("127.0.0.1", p).close() }.isSuccess } }
        return ports
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // The condition is checked before the deadline, so a condition that already holds passes
        // at once. A timeout fails the test with the name of what was awaited.
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    private fun <T> edt(block: () -> T): T {
        var result: Result<T>? = null
        // invokeAndWait blocks until the block has run on the event thread. The Result carries a
        // thrown error back to the calling thread.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    /** The service's latest snapshot once [done] holds, after its listeners have taken it. */
    private fun published(done: (Snapshot) -> Boolean): Snapshot {
        await("a snapshot") { PortsService.get().snapshot?.let(done) == true }
        // An empty EDT call returns only after every earlier queued event has run, which includes
        // the listeners' updates for this snapshot.
        edt {}
        return PortsService.get().snapshot!!
    }

    private fun scanned(done: (Snapshot) -> Boolean): Snapshot {
        // Each check forces a full scan through scanNow and retries until `done` holds. The latest
        // published snapshot is then returned once the EDT has drained.
        await("a scan") { done(PortsService.get().scanNow()) }
        edt {}
        return PortsService.get().snapshot!!
    }

    private fun stdout(block: () -> Unit): String {
        val old = System.out
        val buffer = ByteArrayOutputStream()
        // Output is captured only while the block runs, and the old stream is restored even if the
        // block throws.
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(old) }
        return buffer.toString()
    }

    private fun note(match: (Notification) -> Boolean): Notification {
        await("a notification") { Notification.SHOWN.any(match) }
        // The newest matching notification is returned, so a repeated title reads its latest
        // instance.
        return Notification.SHOWN.last(match)
    }

    private fun click(action: Any, note: Notification) = edt {
        (action as NotificationAction).actionPerformed(ActionManager.event(action, null, "Notification", null), note)
    }

    /** Show Ports, as from the Tools menu; the tool window fills with the panel. */
    private fun panel(): PortsPanel {
        // Runs the Show action from the Tools menu place, then waits until the window is visible
        // before reading its single content.
        edt { ActionManager.perform(am.getAction("VeyraPorts.Show"), null, "ToolsMenu", null) }
        val window = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)!!
        await("the tool window") { window.isVisible }
        return edt { window.contentManager.contents.single().component as PortsPanel }
    }

    /**
     * Searches depth first through nested containers and returns the first JTree it finds, or
     * null.
     */
    private fun tree(c: Component): JTree? = c as? JTree ?: (c as? Container)?.components?.firstNotNullOfOrNull { tree(it) }

    private fun nodes(tree: JTree) = (tree.model.root as DefaultMutableTreeNode).depthFirstEnumeration().toList()
        .map { it as DefaultMutableTreeNode }

    /** Group label to the ports listed under it. */
    private fun groups(tree: JTree): Map<String, List<Int>> = edt {
        nodes(tree).filter { it.userObject is GroupNode }.associate { node ->
            val group = node.userObject as GroupNode
            val ports = node.children().toList().map { ((it as DefaultMutableTreeNode).userObject as PortEntry).port }
            // The count shown in each group label must match the number of port rows under that
            // group.
            assertEquals(group.count, ports.size)
            group.id.label to ports
        }
    }

    private fun select(tree: JTree, port: Int) = edt {
        tree.selectionPath = TreePath(nodes(tree).first { (it.userObject as? PortEntry)?.port == port }.path)
    }

    /** Updates and performs the action with the data of [c], as a toolbar, menu or popup does; false when disabled. */
    private fun perform(id: String, c: Component?): Boolean = edt {
        val action = am.getAction(id)
        // The event's presentation says whether the action is enabled in this context, and the
        // action runs only when it is.
        ActionManager.event(action, c, "VeyraPortsPopup", null).presentation.isEnabled
            .also { if (it) ActionManager.perform(action, c, "VeyraPortsPopup", null) }
    }

    private fun alive(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    @Test
    fun `P1 scans while watched, with framework, project and protection`() {
        // Each server is started before the scans that must see it. `theirs` runs outside the
        // project, and `ide` runs under the name "idea".
        val (mine) = serve(home)
        val (theirs) = serve(away)
        val (ide) = serve(away, name = "idea")
        val seen = CopyOnWriteArrayList<Snapshot>()
        val watcher = Disposer.newDisposable()
        PortsService.get().subscribe(watcher) { s, _ -> seen += s }
        try {
            // Seeing the port in at least two snapshots shows that scanning repeats while a
            // subscriber is attached. Disposing `watcher` ends the subscription.
            await("two scans") { seen.count { it.byPort[mine] != null } >= 2 }
        } finally { Disposer.dispose(watcher) }
        val s = seen.last()
        val entry = s.byPort.getValue(mine).single()
        assertEquals("Python", entry.framework?.label)
        assertEquals(home.path, entry.workspace)
        assertFalse(entry.protected)
        assertNull(s.byPort.getValue(theirs).single().workspace)
        assertEquals("IntelliJ IDEA", s.byPort.getValue(ide).single().framework?.label)
        assertTrue(s.byPort.getValue(ide).single().protected)
    }

    @Test
    fun `P2 tool window groups ports, keeps collapsed groups and selection, opens the page on double-click`() {
        val (mine) = serve(home)
        val (theirs) = serve(away)
        val tree = tree(panel())!!
        scanned { it.byPort[mine] != null && it.byPort[theirs] != null }
        val groups = groups(tree)
        assertTrue(mine in groups.getValue("This Project"))
        assertTrue(theirs in groups.getValue("Apps & Dev Servers"))
        // "This Project" is listed before "Apps & Dev Servers", whatever other groups appear
        // around them.
        assertEquals(listOf("This Project", "Apps & Dev Servers"), groups.keys.filter { it in setOf("This Project", "Apps & Dev Servers") })

        fun apps(): TreePath = TreePath(nodes(tree).first { (it.userObject as? GroupNode)?.id?.label == "Apps & Dev Servers" }.path)
        edt { tree.collapsePath(apps()) }
        select(tree, mine)
        // A rescan rebuilds the tree, and the checks that follow require the collapsed group and
        // the selected row to survive it.
        scanned { true }
        edt {
            assertTrue(tree.isCollapsed(apps()))
            assertEquals(mine, (tree.selectionPath?.lastPathComponent as DefaultMutableTreeNode).userObject.let { (it as PortEntry).port })
        }
        // A click count of 2 on the selected row should print the page address for the browser.
        val out = stdout { edt { tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)) } }
        assertTrue("Open in browser: http://localhost:$mine/" in out, out)
    }

    @Test
    fun `P3 status bar widget counts ports and opens the tool window on click`() {
        val (mine) = serve(home)
        val factory = Plugins.WIDGET_FACTORIES.single { it.id == "VeyraPorts.Widget" }
        val widget = factory.createWidget(project)
        val updates = CopyOnWriteArrayList<String>()
        // This StatusBar only records the widget ids it is asked to update, which shows that a
        // scan triggers an update.
        widget.install(object : StatusBar {
            override fun updateWidget(widgetId: String) { updates += widgetId }
        })
        try {
            val s = scanned { it.byPort[mine] != null }
            assertTrue(factory.id in updates)
            val text = widget.presentation as StatusBarWidget.TextPresentation
            val n = s.entries.count { !it.protected }
            // Only unprotected entries are counted, and the text is singular for exactly one port.
            assertEquals(if (n == 1) "1 port" else "$n ports", edt { text.text })
            assertTrue(":$mine Python" in text.tooltipText!!)
            val window = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)!!
            assertFalse(window.isVisible)
            edt { text.clickConsumer!!.consume(null) }
            await("the tool window") { window.isVisible }
        } finally { Disposer.dispose(widget) }
    }

    @Test
    fun `P4 a server started from the project raises a notification until Notify on Start is off`() {
        // A scan runs before the server starts, so the server appears in a later scan as newly
        // started.
        scanned { true }
        val (mine) = serve(home)
        val note = note { it.title == "Python is running on port $mine" }
        assertEquals("http://localhost:$mine/", note.content)
        assertEquals(listOf("Open in browser", "Stop"), note.actions.map { it.templateText })
        assertTrue("Open in browser: http://localhost:$mine/" in stdout { click(note.actions[0], note) })
        // Using the Open action also expires the notification.
        assertTrue(note.isExpired)

        // OK confirms the Stop dialog. The follow-up notification must name the port as free, and
        // the socket must really close.
        TestDialogManager.setTestDialog(TestDialog.OK)
        click(note.actions[1], note)
        note { it.content.startsWith("Stopped") && "Port $mine is free." in it.content }
        await("the server to end") { !alive(mine) }

        assertTrue(perform("VeyraPorts.NotifyOnStart", null))
        assertFalse(PortsSettings.get().state.notifyOnStart)
        val (next) = serve(home)
        scanned { it.byPort[next] != null }
        // Two more scans after the port was first seen give a late notification time to show, so
        // its absence means something.
        repeat(2) { scanned { true } }
        assertTrue(Notification.SHOWN.none { it.title.endsWith("port $next") })
    }

    @Test
    fun `P5 Stop confirms naming the other ports freed, and is not offered for a protected program`() {
        val (a, b) = serve(home, count = 2)
        val (ide) = serve(away, name = "idea")
        val tree = tree(panel())!!
        scanned { it.byPort[a] != null && it.byPort[ide] != null }
        val asked = CopyOnWriteArrayList<String>()
        // Answering NO records the question and leaves the server running, which `alive(a)` then
        // checks.
        TestDialogManager.setTestDialog { asked += it; Messages.NO }

        select(tree, ide)
        // Stop is disabled for the protected "idea" process.
        assertFalse(perform("VeyraPorts.Stop", tree))
        select(tree, a)
        assertTrue(perform("VeyraPorts.Stop", tree))
        // The server holds two ports, so stopping it through port a must also mention freeing port
        // b.
        assertTrue(asked.single().endsWith("This also frees port $b."), asked.single())
        assertTrue(alive(a))

        TestDialogManager.setTestDialog(TestDialog.OK)
        perform("VeyraPorts.Stop", tree)
        await("the server to end") { !alive(a) && !alive(b) }
        note { it.content.startsWith("Stopped") && "Port $a is free." in it.content }
        assertTrue(alive(ide))
    }

    @Test
    fun `P6 Free a Port refuses bad numbers, stops a busy port, refuses a system one and reports a free one`() {
        val (busy) = serve(away)
        val (system) = serve(away, name = "sshd")
        var answer = ""
        var validator: InputValidator? = null
        // Capturing the InputValidator lets the test check its rules directly: "0" and "abc" are
        // rejected, and a number with spaces around it is accepted.
        TestDialogManager.setTestInputDialog(object : TestInputDialog {
            override fun show(message: String) = answer
            override fun show(message: String, v: InputValidator?): String { validator = v; return answer }
        })
        val asked = CopyOnWriteArrayList<String>()
        TestDialogManager.setTestDialog { asked += it; Messages.YES }
        val free = freePort()

        answer = "$busy"
        perform("VeyraPorts.FreePort", null)
        await("the busy server to end") { !alive(busy) }
        assertTrue(asked.single().startsWith("Stop Python"), asked.single())
        listOf("0", "abc").forEach { assertFalse(validator!!.checkInput(it), it) }
        assertTrue(validator!!.checkInput(" 8080 "))

        answer = "$system"
        perform("VeyraPorts.FreePort", null)
        await("the refusal") { asked.size == 2 }
        // The sshd process is refused with a message. Asking to free its port neither stops it nor
        // turns on system ports.
        assertTrue(asked[1].endsWith("so Port Manager Veyra won't stop it."), asked[1])
        assertTrue(alive(system))
        assertFalse(PortsSettings.get().state.showSystem)

        answer = "$free"
        perform("VeyraPorts.FreePort", null)
        // A port that nothing listens on gets an "already free" notification instead of a dialog.
        note { it.content == "Port $free is already free." }
    }

    @Test
    fun `P7 Hide Port leaves the port out until Show Hidden Ports`() {
        val (mine) = serve(home)
        val tree = tree(panel())!!
        scanned { it.byPort[mine] != null }
        select(tree, mine)
        assertTrue(perform("VeyraPorts.Hide", tree))
        // Hiding the port drops it from the next snapshot and from the tree.
        published { it.byPort[mine] == null }
        assertTrue(groups(tree).values.none { mine in it })

        assertTrue(perform("VeyraPorts.ShowHidden", tree))
        published { it.byPort[mine] != null }
        assertTrue(groups(tree).getValue("This Project").contains(mine))
        // Once nothing is hidden, Show Hidden Ports is disabled.
        assertFalse(perform("VeyraPorts.ShowHidden", tree))
    }

    @Test
    fun `P8 Copy Address, Open in Browser except databases, Reveal Folder only with a folder`() {
        val (mine) = serve(home)
        val (db) = serve(away, name = "postgres")
        val gone = File(tmp, "gone").apply { mkdirs() }
        val (lost) = serve(gone, name = "nowhere")
        // Deleting the folder after the server starts leaves that process with a cwd that no
        // longer exists, so Reveal Folder has nothing to show.
        gone.delete()
        val tree = tree(panel())!!
        scanned { it.byPort[mine] != null && it.byPort[db] != null && it.byPort[lost] != null }

        select(tree, mine)
        assertTrue(perform("VeyraPorts.CopyAddress", tree))
        // The copied text is the same localhost page address used by Open in Browser.
        assertEquals("http://localhost:$mine/", CopyPasteManager.getInstance().contents.getTransferData(DataFlavor.stringFlavor))
        assertTrue("Open in browser: http://localhost:$mine/" in stdout { assertTrue(perform("VeyraPorts.OpenInBrowser", tree)) })
        assertTrue("Reveal: ${home.path}" in stdout { assertTrue(perform("VeyraPorts.RevealFolder", tree)) })

        select(tree, db)
        // A database is not offered Open in Browser.
        assertFalse(perform("VeyraPorts.OpenInBrowser", tree))
        select(tree, lost)
        assertFalse(perform("VeyraPorts.RevealFolder", tree))
    }

    @Test
    fun `P9 Show System Ports, Refresh and Show Ports`() {
        val (system) = serve(home, name = "sshd")
        val moving = File(tmp, "moving${System.nanoTime()}").apply { mkdirs() }
        val (moved) = serve(moving)
        val window = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)!!
        assertFalse(window.isVisible)
        val tree = tree(panel())!!
        // The sshd server runs inside the project, yet it stays out of the default snapshot
        // because it is protected.
        assertTrue(scanned { it.byPort[moved] != null }.byPort[system] == null)

        assertTrue(perform("VeyraPorts.ShowSystem", tree))
        assertTrue(published { it.byPort[system] != null }.byPort.getValue(system).single().protected)
        assertTrue(groups(tree).values.any { system in it })
        // A second ShowSystem turns system ports off again, and the next snapshot drops the sshd
        // port.
        perform("VeyraPorts.ShowSystem", tree)
        published { it.byPort[system] == null }

        // Only Refresh looks up known processes again, so only it sees the server's folder moved into the project.
        assertTrue(moving.renameTo(File(home, "moved")))
        assertTrue(perform("VeyraPorts.Refresh", tree))
        published { it.byPort[moved]?.single()?.workspace == home.path }
    }
}
