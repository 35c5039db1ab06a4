/*
 * Checks the pure parts of the Ports feature on literal command output and built records: the
 * netstat, tasklist, lsof, ss and ps parsers, address splitting, framework detection, protection,
 * snapshot assembly, workspace matching, grouping and diffing. The helpers `proc` and `entry`
 * build records with defaults, and each test overrides only the field under test. Nothing here
 * starts a process, apart from the stopProcess refusals, which fail before any command runs.
 */
package com.selrera.veyra.ports

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the Ports jobs rest on: parsers, detection, protection, snapshot assembly, grouping, diff. */
class ModelTest {

    private fun proc(pid: Long, name: String = "node", command: String? = null, cwd: String? = null, owned: Boolean = true) =
        ProcessInfo(pid, name, command, cwd = cwd, owned = owned)

    /**
     * Every entry uses port 3000 and a key from entryKey, so groupOf cases differ only in process,
     * framework, protection and workspace.
     */
    private fun entry(process: ProcessInfo, framework: Framework? = null, protected: Boolean = false, workspace: String? = null) =
        PortEntry(entryKey(process.pid, 3000), 3000, listOf("127.0.0.1"), process.pid, process, framework, true, protected, workspace)

    @Test
    fun `netstat keeps listening TCP rows with a pid`() {
        val out = """
            Active Connections

              Proto  Local Address          Foreign Address        State           PID
              TCP    0.0.0.0:135            0.0.0.0:0              LISTENING       1024
              TCP    127.0.0.1:3000         0.0.0.0:0              LISTENING       4321
              TCP    192.168.1.5:50000      52.1.1.1:443           ESTABLISHED     999
              TCP    [::1]:5173             [::]:0                 LISTENING       77
              TCP    [::]:445               [::]:0                 LISTENING       x
              UDP    0.0.0.0:5353           *:*                                    55
        """.trimIndent()
        // Only TCP rows in LISTENING state with a numeric PID survive. That drops the ESTABLISHED
        // row, the UDP row and the [::]:445 row with PID "x". IPv6 hosts lose their brackets.
        assertEquals(
            listOf(Listener(135, "0.0.0.0", 1024), Listener(3000, "127.0.0.1", 4321), Listener(5173, "::1", 77)),
            parseNetstat(out),
        )
    }

    @Test
    fun `windows process dump and tasklist csv give names, commands and ownership`() {
        // The dump starts with a byte-order mark and has tab-separated PID, name, path and
        // command. An empty command becomes null. A nameless process gets the label "PID 999", and
        // the header line is dropped.
        val dump = "\uFEFF4321\tnode.exe\tC:\\Program Files\\nodejs\\node.exe\tnode server.js\n" +
            "888\tsvchost.exe\tC:\\Windows\\System32\\svchost.exe\t\n" +
            "900\tapp.exe\tC:\\WindowsApps\\app.exe\t\n" +
            "999\t\t\t\nProcessId\tName\n"
        val p = parseWindowsProcesses(dump)
        assertEquals(ProcessInfo(4321, "node.exe", "node server.js", "C:\\Program Files\\nodejs\\node.exe", owned = true), p[4321])
        // A path under C:\Windows\ marks a process as not owned. C:\WindowsApps\ does not, because
        // the match has to end at a folder separator.
        assertFalse(p.getValue(888).owned)
        assertNull(p.getValue(888).command)
        assertTrue(p.getValue(900).owned)
        assertEquals(ProcessInfo(999, "PID 999", owned = false), p[999])
        assertEquals(4, p.size)

        val csv = "\"Image Name\",\"PID\",\"Session Name\"\n\"node.exe\",\"4321\",\"Console\"\n\"a\"\"b.exe\",\"5\",\"Services\"\n"
        // The CSV header is skipped and a doubled quote inside a field becomes one quote. Tasklist
        // rows never count as owned.
        assertEquals(mapOf(4321L to ProcessInfo(4321, "node.exe", owned = false), 5L to ProcessInfo(5, "a\"b.exe", owned = false)), parseTasklistCsv(csv))
    }

    @Test
    fun `lsof fields give listeners per pid with name and login`() {
        // In lsof field output, p starts a process, c names it, L gives its login and n gives an
        // address. "*" becomes 0.0.0.0. The connection row still yields its local side. After the
        // unreadable "pbad" line, n*:6000 is still credited to PID 99.
        val out = "p1234\ncnode\nLalice\nn127.0.0.1:3000\nn[::1]:3000\nn127.0.0.1:3001->127.0.0.1:5555\n" +
            "p99\ncpostgres\nLpostgres\nn*:5432\npbad\nn*:6000\n"
        val (listeners, processes) = parseLsof(out, "alice")
        assertEquals(
            listOf(
                Listener(3000, "127.0.0.1", 1234), Listener(3000, "::1", 1234), Listener(3001, "127.0.0.1", 1234),
                Listener(5432, "0.0.0.0", 99), Listener(6000, "0.0.0.0", 99),
            ),
            listeners,
        )
        assertEquals(ProcessInfo(1234, "node", owned = true), processes[1234])
        assertEquals(ProcessInfo(99, "postgres", owned = false), processes[99])
        // With no user to compare against, every process counts as owned.
        assertTrue(parseLsof("p7\n", null).second.getValue(7).owned)
    }

    @Test
    fun `ss keeps LISTEN rows, one listener per process sharing a socket`() {
        val out = """
            LISTEN 0      5          127.0.0.1:8000      0.0.0.0:*    users:(("python3",pid=4242,fd=3))
            LISTEN 0      4096       [::]:22             [::]:*       users:(("sshd",pid=800,fd=4),("sshd-child",pid=801,fd=4))
            ESTAB  0      0          127.0.0.1:8000      127.0.0.1:50000 users:(("python3",pid=4242,fd=5))
        """.trimIndent()
        val (listeners, processes) = parseSs(out)
        // The [::]:22 socket is shared by two processes, so it yields one listener for each PID.
        // The ESTAB row is ignored.
        assertEquals(listOf(Listener(8000, "127.0.0.1", 4242), Listener(22, "::", 800), Listener(22, "::", 801)), listeners)
        assertEquals(listOf("python3", "sshd", "sshd-child"), processes.values.map { it.name })
    }

    @Test
    fun `ps and lsof cwd output map pids to commands and folders`() {
        assertEquals(
            mapOf(4242L to "python3 -m http.server", 17L to "/usr/bin/node x.js"),
            parsePs("  PID ARGS\n 4242 python3 -m http.server  \n17 /usr/bin/node x.js\n"),
        )
        assertEquals(
            mapOf(10L to "/home/u/app", 11L to "/b"),
            parseLsofCwd("p10\nfcwd\nn/home/u/app\npx\nn/ignored\np11\nn/a\nn/b\n"),
        )
    }

    @Test
    fun `splitHostPort normalizes hosts and refuses bad ports`() {
        assertEquals("127.0.0.1" to 3000, splitHostPort(" 127.0.0.1:3000 "))
        assertEquals("0.0.0.0" to 8080, splitHostPort("*:8080"))
        assertEquals("::1" to 5173, splitHostPort("[::1]:5173"))
        // ":::80" splits at the last colon, leaving "::". The zone suffix %eth0 is removed from
        // the bracketed host.
        assertEquals("::" to 80, splitHostPort(":::80"))
        assertEquals("fe80::1" to 9000, splitHostPort("[fe80::1%eth0]:9000"))
        // A missing port, port 0 and a port beyond the Int range are all refused with null.
        listOf("localhost", "1.2.3.4:0", "h:99999999999").forEach { assertNull(splitHostPort(it), it) }
    }

    @Test
    fun `detectFramework takes the first rule in priority order`() {
        fun id(name: String, command: String?) = detectFramework(name, command)?.id
        // The process is named "node", but the vite path in its command decides the match.
        assertEquals("vite", id("node", "node /p/node_modules/vite/bin/vite.js"))
        assertEquals("django", id("python3", "python3 manage.py runserver"))
        assertEquals(FrameworkKind.DATABASE, detectFramework("postgres", "postgres -D /var/lib/pg")?.kind)
        assertNull(id("mystery", null))
    }

    @Test
    fun `isProtected covers low pids, other users and system names`() {
        assertTrue(isProtected(proc(4)))
        assertTrue(isProtected(proc(500, owned = false)))
        // System names are compared without regard to case, so "SSHD" is protected.
        assertTrue(isProtected(proc(500, name = "SSHD")))
        assertFalse(isProtected(proc(500)))
    }

    @Test
    fun `buildSnapshot merges per pid and port, sorts, hides and filters protected rows`() {
        // The three PID 10 rows on port 3000 collapse to one entry with two addresses. Port 0,
        // port 70000 and PID -1 are dropped.
        val listeners = listOf(
            Listener(3000, "::1", 10), Listener(3000, "127.0.0.1", 10), Listener(3000, "127.0.0.1", 10),
            Listener(3000, "0.0.0.0", 11), Listener(80, "0.0.0.0", 12), Listener(22, "0.0.0.0", 13),
            Listener(0, "0.0.0.0", 10), Listener(70000, "0.0.0.0", 10), Listener(4000, "0.0.0.0", -1),
        )
        val procs = mapOf(10L to proc(10), 11L to proc(11, "idea"), 12L to proc(12), 13L to proc(13, "sshd", owned = false))
        // PID 10 is marked as this process, which makes it protected. "idea" is protected as well.
        // Port 80 is hidden, and sshd is not owned, so the system filter removes it.
        val s = buildSnapshot(listeners, procs, BuildOptions(hidden = setOf(80), selfPid = 10, now = 42))
        assertEquals(listOf("10:3000", "11:3000"), s.entries.map { it.key })
        val (mine, editor) = s.entries
        assertEquals(listOf("127.0.0.1", "::1"), mine.addresses)
        assertTrue(mine.localOnly && mine.protected)
        assertFalse(editor.localOnly)
        assertTrue(editor.protected)
        assertEquals(2, s.byPort.getValue(3000).size)
        assertEquals(42, s.at)

        val all = buildSnapshot(listeners + Listener(5, "0.0.0.0", 77), procs, BuildOptions(includeSystem = true))
        // With includeSystem the protected rows stay and entries sort by port. PID 77 has no
        // process record and gets a placeholder that is not owned.
        assertEquals(listOf(5, 22, 80, 3000, 3000), all.entries.map { it.port })
        assertEquals(ProcessInfo(77, "PID 77", owned = false), all.byPid.getValue(77).single().process)
        assertTrue(all.byPid.getValue(13).single().protected)
    }

    @Test
    fun `buildSnapshot matches the innermost workspace by cwd, command or path`() {
        val listeners = (11L..15L).map { Listener(3000 + it.toInt(), "127.0.0.1", it) }
        val procs = mapOf(
            11L to proc(11, cwd = "/home/u/app/sub/x"),
            12L to proc(12, command = "node /home/u/app/server.js"),
            13L to proc(13, cwd = "/home/u/app2"),
            14L to proc(14, cwd = "/HOME/U/APP/"),
            15L to ProcessInfo(15, "node", path = "/home/u/app/bin/node"),
        )
        // The workspace is matched against the process's cwd first, then against a path inside its
        // command, then against its executable path. The longest matching workspace wins, and it
        // comes back in the exact form it was given, trailing slash included.
        val workspaces = listOf("/home/u/app/", "/home/u/app/sub")
        fun ws(insensitive: Boolean) =
            buildSnapshot(listeners, procs, BuildOptions(workspaces, caseInsensitivePaths = insensitive)).entries.map { it.workspace }
        // /home/u/app2 matches no workspace because a prefix must end at a separator. /HOME/U/APP/
        // matches only when caseInsensitivePaths is on.
        assertEquals(listOf("/home/u/app/sub", "/home/u/app/", null, null, "/home/u/app/"), ws(false))
        assertEquals("/home/u/app/", ws(true)[3])
    }

    @Test
    fun `groupOf sorts entries into sections by branch order`() {
        val editor = Framework("intellij", "IntelliJ IDEA", FrameworkKind.EDITOR)
        val docker = Framework("docker", "Docker", FrameworkKind.TOOL)
        // The branches run in this order: not owned gives SYSTEM before anything else, an editor
        // framework gives EDITORS before a workspace can give WORKSPACE, and a TOOL outside any
        // workspace also lands in EDITORS.
        assertEquals(GroupId.SYSTEM, groupOf(entry(proc(9, owned = false), editor, protected = true)))
        assertEquals(GroupId.EDITORS, groupOf(entry(proc(9), editor, protected = true, workspace = "/w")))
        assertEquals(GroupId.WORKSPACE, groupOf(entry(proc(9), docker, workspace = "/w")))
        assertEquals(GroupId.EDITORS, groupOf(entry(proc(9), docker)))
        assertEquals(GroupId.APPS, groupOf(entry(proc(9), protected = true)))
        assertEquals(
            listOf(GroupId.WORKSPACE, GroupId.APPS, GroupId.SYSTEM),
            groupEntries(listOf(entry(proc(1, owned = false), protected = true), entry(proc(2)), entry(proc(3), workspace = "/w"))).map { it.id },
        )
    }

    @Test
    fun `diffSnapshots compares rows by key`() {
        val first = buildSnapshot(listOf(Listener(3000, "127.0.0.1", 100), Listener(4000, "127.0.0.1", 7)), mapOf(100L to proc(100), 7L to proc(7)))
        val next = buildSnapshot(listOf(Listener(3000, "127.0.0.1", 200), Listener(4000, "0.0.0.0", 7)), mapOf(200L to proc(200), 7L to proc(7)))
        // With no earlier snapshot the diff is empty, rather than listing every row as added.
        assertEquals(Diff(emptyList(), emptyList()), diffSnapshots(null, next))
        val d = diffSnapshots(first, next)
        assertEquals(listOf("200:3000"), d.added.map { it.key })
        // Keys are PID:port. Port 4000 changes its address but keeps PID 7, so it appears neither
        // as added nor as removed.
        assertEquals(listOf("100:3000"), d.removed.map { it.key })
    }

    @Test
    fun `stopProcess refuses low pids and this process`() {
        // Both calls fail the require check before any signal or taskkill runs.
        assertThrows(IllegalArgumentException::class.java) { stopProcess(4) }
        assertThrows(IllegalArgumentException::class.java) { stopProcess(ProcessHandle.current().pid()) }
    }
}
