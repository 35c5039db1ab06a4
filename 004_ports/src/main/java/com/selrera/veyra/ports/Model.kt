/*
 * Turns raw operating-system output about listening TCP sockets and processes into a sorted,
 * grouped and diffable list of port rows. The platform parsers for netstat, lsof, ss, tasklist, ps
 * and a tab-separated process dump each produce Listener lists and pid-keyed ProcessInfo maps.
 * buildSnapshot merges listeners per pid and port and joins in the process facts. It then
 * classifies every row with the regex rule table, the workspace folders and the protection rules.
 * groupEntries and diffSnapshots work only on the finished PortEntry rows, which entryKey
 * identifies, and every input, including the timestamp, comes from the caller.
 */
package com.selrera.veyra.ports

// Port detection core. Parsers and the snapshot builder are pure: they take
// strings and maps and return plain data.

/**
 * Built fresh from the matching rule on every detection; kind is what browsability, the guarded
 * flag and grouping test, while id and label are passed through unchanged.
 */
data class Framework(
    val id: String,
    val label: String,
    val kind: FrameworkKind,
)

/**
 * One TCP LISTEN row. [address] is the bind address as parsed by [splitHostPort]:
 * "*" becomes "0.0.0.0", IPv6 brackets and zone suffixes are stripped.
 */
data class Listener(
    val port: Int,
    val address: String,
    val pid: Long,
)

/**
 * Everything known about a pid.
 *
 * [command] is null when the OS withheld it; the detector then falls back to the
 * bare [name].
 *
 * [path] is the on-disk path of the process image, when known.
 *
 * [cwd] is the best-effort working directory, when known.
 *
 * [owned] is whether the process belongs to this user.
 */
data class ProcessInfo(
    val pid: Long,
    val name: String,
    val command: String? = null,
    val path: String? = null,
    val cwd: String? = null,
    val owned: Boolean = true,
)

/**
 * The identity of a row: "pid:port". A restarted process on the same port gets
 * a new key; two servers on one port diff independently.
 */
fun entryKey(pid: Long, port: Int): String = "$pid:$port"

// ---------------------------------------------------------------------------
// The rule table
// ---------------------------------------------------------------------------
//
// Rules match "$name $command" case-insensitively, first match wins, so order
// is priority. Patterns are anchored on how processes appear in a command line:
// basenames follow a slash, binaries are followed by a space (or a quote)
// before their arguments, so "next" does not catch "/Apps/nextdns".

private class Rule(val id: String, val label: String, val kind: FrameworkKind, pattern: String) {
    /**
     * Compiled once per rule with IGNORE_CASE, so "Code.exe" and "code" match alike; because
     * detection uses containsMatchIn, only patterns starting with ^ are tied to the start of the
     * subject.
     */
    val regex = Regex(pattern, RegexOption.IGNORE_CASE)
}

// Anchor grammar: [\\/] matches the "/" or "\" before a basename; the suffix
// accepts "\.exe", "\.sh", a following space (command arguments), or the end
// of the text.
private val RULES: List<Rule> = listOf(
    // --- Editors & IDEs, ahead of the runtimes ---
    Rule("intellij", "IntelliJ IDEA", FrameworkKind.EDITOR, """^(idea(64)?|idea\.sh|intellij idea[^ ]*)(\.exe)?(\s|$)"""),
    Rule("webstorm", "WebStorm", FrameworkKind.EDITOR, """^webstorm(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("pycharm", "PyCharm", FrameworkKind.EDITOR, """^pycharm(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("phpstorm", "PhpStorm", FrameworkKind.EDITOR, """^phpstorm(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("goland", "GoLand", FrameworkKind.EDITOR, """^goland(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("rider", "Rider", FrameworkKind.EDITOR, """^rider(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("clion", "CLion", FrameworkKind.EDITOR, """^clion(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("rubymine", "RubyMine", FrameworkKind.EDITOR, """^rubymine(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("rustrover", "RustRover", FrameworkKind.EDITOR, """^rustrover(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("datagrip", "DataGrip", FrameworkKind.EDITOR, """^datagrip(64)?(\.exe|\.sh)?(\s|$)"""),
    Rule("androidstudio", "Android Studio", FrameworkKind.EDITOR, """^(studio(64)?|android studio)(\.exe|\.sh)?(\s|$)"""),
    Rule("fleet", "Fleet", FrameworkKind.EDITOR, """^fleet(\.exe)?(\s|$)"""),
    Rule("jbtoolbox", "JetBrains Toolbox", FrameworkKind.EDITOR, """^jetbrains[ -]toolbox(\.exe)?(\s|$)"""),
    Rule("vscode", "VS Code", FrameworkKind.EDITOR, """^(code( - insiders)?|code helper[^ ]*|codium|vscodium)(\.exe)?(\s|$)"""),
    Rule("cursor", "Cursor", FrameworkKind.EDITOR, """^cursor( helper[^ ]*)?(\.exe)?(\s|$)"""),
    Rule("windsurf", "Windsurf", FrameworkKind.EDITOR, """^windsurf(\.exe)?(\s|$)"""),
    Rule("veyra", "Veyra Studio", FrameworkKind.EDITOR, """^veyra( studio)?(\.exe)?(\s|$)"""),

    // --- Web dev servers & meta-frameworks ---
    Rule("vite", "Vite", FrameworkKind.WEB, """[\\/]vite[\\/]bin|\bvite(\.js)?(\s|$)|vite(\s+(dev|preview|serve))"""),
    Rule("next", "Next.js", FrameworkKind.WEB, """next-server|[\\/]next[\\/]dist|\bnext\s+(dev|start)\b"""),
    Rule("nuxt", "Nuxt", FrameworkKind.WEB, """\bnux[ti](\.mjs)?\b"""),
    Rule("astro", "Astro", FrameworkKind.WEB, """[\\/]astro[\\/]|\bastro\s+(dev|preview)\b"""),
    Rule("sveltekit", "SvelteKit", FrameworkKind.WEB, """svelte-kit|sveltekit"""),
    Rule("remix", "Remix", FrameworkKind.WEB, """[\\/]@remix-run[\\/]|\bremix\s+(dev|vite)"""),
    Rule("angular", "Angular", FrameworkKind.WEB, """@angular[\\/]cli|\bng(\.js)?\s+serve\b"""),
    Rule("cra", "Create React App", FrameworkKind.WEB, """react-scripts"""),
    Rule("gatsby", "Gatsby", FrameworkKind.WEB, """\bgatsby\b"""),
    Rule("storybook", "Storybook", FrameworkKind.WEB, """storybook"""),
    Rule("expo", "Expo", FrameworkKind.WEB, """\bexpo\b"""),
    Rule("webpack", "webpack", FrameworkKind.WEB, """webpack(-dev-server|\s+serve)"""),
    Rule("parcel", "Parcel", FrameworkKind.WEB, """[\\/]parcel[\\/]|\bparcel\s"""),
    Rule("liveserver", "Live Server", FrameworkKind.WEB, """live-server|five-server"""),

    // --- Python ---
    Rule("django", "Django", FrameworkKind.WEB, """manage\.py["']?\s+runserver"""),
    Rule("flask", "Flask", FrameworkKind.WEB, """flask\s+run|-m\s+flask"""),
    Rule("uvicorn", "Uvicorn / FastAPI", FrameworkKind.WEB, """uvicorn|fastapi\s+(dev|run)"""),

    // --- Ruby, PHP, and other servers ---
    Rule("rails", "Rails", FrameworkKind.WEB, """\brails\s+s(erver)?\b|\bpuma\b"""),
    Rule("laravel", "Laravel", FrameworkKind.WEB, """artisan["']?\s+serve"""),
    Rule("php", "PHP server", FrameworkKind.WEB, """\bphp(\.exe)?["']?\s+-S\s"""),
    Rule("hugo", "Hugo", FrameworkKind.WEB, """\bhugo(\.exe)?["']?\s+server"""),
    Rule("jupyter", "Jupyter", FrameworkKind.WEB, """jupyter"""),

    // --- JVM ---
    Rule("spring", "Spring Boot", FrameworkKind.WEB, """spring-boot|org\.springframework"""),
    Rule("quarkus", "Quarkus", FrameworkKind.WEB, """quarkus"""),
    Rule("ktor", "Ktor", FrameworkKind.WEB, """io\.ktor"""),
    Rule("tomcat", "Tomcat", FrameworkKind.WEB, """org\.apache\.catalina|catalina\.(sh|bat)"""),

    // --- .NET ---
    Rule("dotnet", ".NET", FrameworkKind.WEB, """\bdotnet(\.exe)?["']?\s+(run|watch)|aspnetcore"""),

    // --- Databases ---
    Rule("postgres", "PostgreSQL", FrameworkKind.DATABASE, """\bpostgres(\.exe)?\b"""),
    Rule("mysql", "MySQL", FrameworkKind.DATABASE, """\bmysqld(\.exe)?\b|\bmariadbd?\b"""),
    Rule("mongodb", "MongoDB", FrameworkKind.DATABASE, """\bmongod(\.exe)?\b"""),
    Rule("redis", "Redis", FrameworkKind.DATABASE, """redis-server"""),

    // --- Tools ---
    Rule("docker", "Docker", FrameworkKind.TOOL, """com\.docker|docker-proxy|\bvpnkit\b|wslrelay|docker desktop"""),

    // --- Bare runtimes: claimed last so a named framework always wins. ---
    Rule("deno", "Deno", FrameworkKind.RUNTIME, """\bdeno(\.exe)?\b"""),
    Rule("bun", "Bun", FrameworkKind.RUNTIME, """\bbun(\.exe)?\b"""),
    Rule("node", "Node.js", FrameworkKind.RUNTIME, """\bnode(\.exe)?\b"""),
    Rule("python", "Python", FrameworkKind.RUNTIME, """\bpython[\d.]*(\.exe)?\b"""),
    // the trailing \b keeps "javac" from reading as Java
    Rule("java", "Java", FrameworkKind.RUNTIME, """\bjava(w)?(\.exe)?\b"""),
    Rule("ruby", "Ruby", FrameworkKind.RUNTIME, """\bruby(\.exe)?\b"""),
    Rule("go", "Go", FrameworkKind.RUNTIME, """go-build|\bgo\s+run\b"""),
)

/** The first matching rule's framework, or null for "I don't know what this is". */
fun detectFramework(name: String, command: String?): Framework? {
    // A null command leaves "name " with a trailing space, which still satisfies the editors'
    // (\s|$) suffix. Every editor rule starts with ^, so it can only match the process name at the
    // head of this string, never a path later in the command line.
    val subject = "$name ${command ?: ""}"
    // List order is priority. For example, name "node" with command "node
    // /p/node_modules/vite/bin/vite.js" hits Vite's [\\/]vite[\\/]bin before the bare node rule
    // near the end is ever tried.
    val rule = RULES.firstOrNull { it.regex.containsMatchIn(subject) } ?: return null
    return Framework(rule.id, rule.label, rule.kind)
}

/** Everything except databases gets a link. */
fun isBrowsable(entry: PortEntry): Boolean =
    entry.framework?.kind != FrameworkKind.DATABASE

// ---------------------------------------------------------------------------
// One snapshot entry
// ---------------------------------------------------------------------------

private val LOOPBACK = "^(127\\.|::1$|::ffff:127\\.|localhost$)".toRegex(RegexOption.IGNORE_CASE)
/**
 * The host group is lazy and the brackets are optional, so "[::1]:5173" gives "::1", "*:8080"
 * gives "*", and ":::80" gives host "::" with port 80, because the port must be all digits after
 * the final colon.
 */
private val HOST_PORT = "^\\[?([^\\]]*?)\\]?:(\\d+)$".toRegex()

/** 127/8 and ::1 — the addresses a port is reachable at from this machine only. */
fun isLoopback(address: String): Boolean = LOOPBACK.containsMatchIn(address)

/**
 * Lists both raw and parsed spellings of "any address", so it works whether or not an address has
 * passed through splitHostPort.
 */
private fun isWildcard(address: String): Boolean =
    address == "0.0.0.0" || address == "::" || address == "*" || address == "[::]"

/**
 * "localhost" when any bound address is loopback or a wildcard; otherwise the
 * first address, bracketed when it is IPv6.
 */
fun browserHost(entry: PortEntry): String {
    val local = entry.addresses.any { isWildcard(it) || isLoopback(it) }
    if (local) return "localhost"
    // The addresses are sorted, so this is the lexicographically smallest one; the fallback only
    // applies to an empty list.
    val address = entry.addresses.firstOrNull() ?: "localhost"
    return if (address.contains(':')) "[$address]" else address
}

/** The URL the row's link/copy would open. */
fun pageUrl(entry: PortEntry): String = "http://${browserHost(entry)}:${entry.port}/"

/**
 * "127.0.0.1:3000" → host "127.0.0.1", port 3000. "*:p" becomes "0.0.0.0".
 */
fun splitHostPort(text: String): Pair<String, Int>? {
    // Returns null when the trimmed text has no trailing ":digits", such as a bare host or an
    // empty line.
    val match = HOST_PORT.find(text.trim()) ?: return null
    val port = match.groupValues[2].toIntOrNull() ?: return null
    // Rejects port 0 and values above 65535; toIntOrNull already turned digit runs too long for
    // Int into null.
    if (port !in 1..65535) return null
    val host = match.groupValues[1]
    // Drop an IPv6 zone suffix ("fe80::1%eth0").
    val address = if (host == "*") "0.0.0.0" else host.replace(Regex("%.*$"), "")
    return address to port
}

// ---------------------------------------------------------------------------
// Assembly
// ---------------------------------------------------------------------------

/**
 * byPort and byPid are grouped from the already sorted entries, so each bucket keeps port-then-pid
 * order; at is copied from BuildOptions.now.
 */
data class Snapshot(
    val entries: List<PortEntry>,
    val byPort: Map<Int, List<PortEntry>>,
    val byPid: Map<Long, List<PortEntry>>,
    val at: Long,
)

/**
 * Assemble raw OS facts into the entry list the UI renders.
 *
 * Collapsing is per (pid, port): a server bound to both 127.0.0.1 and [::1]
 * merges; two servers on one port stay two rows.
 */
fun buildSnapshot(
    listeners: List<Listener>,
    processes: Map<Long, ProcessInfo>,
    options: BuildOptions = BuildOptions(),
): Snapshot {
    /**
     * The address set collapses duplicate rows for the same bind address, which appear when a
     * source reports one socket more than once.
     */
    data class Merged(val port: Int, val pid: Long, val addresses: MutableSet<String> = mutableSetOf())

    val merged = LinkedHashMap<String, Merged>()
    for (listener in listeners) {
        /**
         * Drops out-of-range ports and negative pids; pid 0 is kept and later shown as "System".
         */
        if (listener.port !in 1..65535 || listener.pid < 0) continue
        /**
         * Hidden ports are dropped before merging, so they never reach the entries, the indexes or
         * a later diff.
         */
        if (options.hidden.contains(listener.port)) continue
        merged.getOrPut(entryKey(listener.pid, listener.port)) {
            Merged(listener.port, listener.pid)
        }.addresses.add(listener.address)
    }

    // Longest folders first so the most specific workspace wins membership.
    val workspaces = options.workspaces
        .map { it to foldPath(options, it) }
        .sortedByDescending { (_, folded) -> folded.length }

    /**
     * A pid with no process info gets a placeholder with owned = false, which makes isProtected
     * true, so that row only survives when includeSystem is set.
     */
    val entries = merged.map { (key, m) ->
        val process = processes[m.pid]
            ?: ProcessInfo(m.pid, if (m.pid == 0L) "System" else "PID ${m.pid}", owned = false)
        // The filter uses isProtected alone, so editor rows and this app's own rows still appear
        // without includeSystem; they are only flagged as guarded.
        val protected = isProtected(process)
        if (protected && !options.includeSystem) return@map null
        val addresses = m.addresses.sorted()
        val framework = detectFramework(process.name, process.command)
        val loopback = addresses.all { isLoopback(it) }
        // system processes, editors and the app itself are never kill targets
        val guarded = protected || framework?.kind == FrameworkKind.EDITOR || options.selfPid == m.pid
        // Uses the longest-first workspace list built above, so nested folders resolve to the
        // innermost one.
        val workspace = workspaceOf(workspaces, options, process)
        PortEntry(key, m.port, addresses, m.pid, process, framework, loopback, guarded, workspace)
    }.filterNotNull().sortedWith(compareBy<PortEntry> { it.port }.thenBy { it.pid })

    /**
     * Entries are already sorted by port and then pid, which is the order the UI gets and the
     * order groupBy preserves.
     */
    return Snapshot(
        entries = entries,
        byPort = entries.groupBy { it.port },
        byPid = entries.groupBy { it.pid },
        at = options.now,
    )
}

/** The closed set of system process names that Kill refuses by default. */
private val SYSTEM_NAMES = setOf(
    // Windows
    "system", "idle", "svchost.exe", "services.exe", "lsass.exe", "wininit.exe",
    "winlogon.exe", "csrss.exe", "smss.exe", "spoolsv.exe",
    "searchindexer.exe", "msmpeng.exe",
    // macOS and Linux
    "launchd", "systemd", "systemd-resolved", "init", "sshd",
    "rapportd", "controlcenter", "mdnsresponder",
    "cupsd", "avahi-daemon", "dnsmasq", "chronyd", "rpcbind",
)

/**
 * Low pids (≤ 4), processes not owned by this user, and known system process
 * names (case-insensitive).
 */
fun isProtected(process: ProcessInfo): Boolean =
    process.pid <= 4 || !process.owned || process.name.lowercase() in SYSTEM_NAMES

// ---------------------------------------------------------------------------
// Workspace membership — a folded-path match, nothing more
// ---------------------------------------------------------------------------

private fun workspaceOf(
    workspaces: List<Pair<String, String>>,
    options: BuildOptions,
    process: ProcessInfo,
): String? {
    // Checks the working directory, the command line and the image path, skipping empty strings,
    // each folded the same way as the workspace folders.
    val places = listOfNotNull(process.cwd, process.command, process.path)
        .filter { it.isNotEmpty() }
        .map { foldPath(options, it) }
    // A folder matches a place that equals it or contains it followed by a separator. For example,
    // "/home/u/app" matches the command "node /home/u/app/server.js" but not "/home/u/app2". The
    // caller's original, unfolded folder string is returned.
    return workspaces.firstOrNull { (_, folder) ->
        places.any { p -> p == folder || p.contains("$folder/") || p.contains("$folder\\") }
    }?.first
}

/**
 * Folding is applied to both sides of every comparison, so folders and places only ever compare in
 * the same form.
 */
private fun foldPath(options: BuildOptions, path: String): String {
    // Paths are lowercased only when caseInsensitivePaths is set; otherwise case differences
    // prevent a match.
    val folded = if (options.caseInsensitivePaths) path.lowercase() else path
    // Trailing separators are removed, so "/a/b/" and "/a/b" fold to the same string before the
    // "$folder/" test adds exactly one back.
    return folded.trimEnd('/', '\\')
}

// ---------------------------------------------------------------------------
// Grouping (Group filter)
// ---------------------------------------------------------------------------

/**
 * Branch order decides overlaps. An editor inside a workspace stays in EDITORS, and a TOOL such as
 * Docker lands in EDITORS only when no workspace claimed it.
 */
fun groupOf(entry: PortEntry): GroupId = when {
    // Needs both the guarded flag and an unowned process, so an owned system-named process or this
    // app's own row falls through to the later branches.
    entry.protected && !entry.process.owned -> GroupId.SYSTEM
    entry.framework?.kind == FrameworkKind.EDITOR -> GroupId.EDITORS
    entry.workspace != null -> GroupId.WORKSPACE
    entry.framework?.kind == FrameworkKind.TOOL -> GroupId.EDITORS
    else -> GroupId.APPS
}

/**
 * Each group keeps the input order of its entries.
 */
fun groupEntries(entries: List<PortEntry>): List<Group> {
    val groups = entries.groupBy { groupOf(it) }
    /**
     * Groups come out in enum order (WORKSPACE, APPS, EDITORS, SYSTEM), and empty groups are left
     * out.
     */
    return GroupId.entries.mapNotNull { id -> groups[id]?.let { Group(id, it) } }
}

// ---------------------------------------------------------------------------
// Diff
// ---------------------------------------------------------------------------

/** With no previous snapshot, nothing counts as added or removed. */
fun diffSnapshots(previous: Snapshot?, next: Snapshot): Diff {
    /**
     * The first snapshot after startup therefore announces nothing.
     */
    previous ?: return Diff(emptyList(), emptyList())
    /**
     * Rows are compared by key only. A row that keeps its pid and port but changes addresses or
     * framework is neither added nor removed, while a restart on port 3000 from pid 100 to pid 200
     * reports "100:3000" as removed and "200:3000" as added.
     */
    val before = previous.entries.map { it.key }.toHashSet()
    val after = next.entries.map { it.key }.toHashSet()
    return Diff(
        added = next.entries.filter { it.key !in before },
        removed = previous.entries.filter { it.key !in after },
    )
}

// ---------------------------------------------------------------------------
// Parsers — pure (string in, data out), one per platform source
// ---------------------------------------------------------------------------

fun parseNetstat(output: String): List<Listener> =
    output.lineSequence().mapNotNull { line ->
        val f = line.trim().split(Regex("\\s+"))
        // Proto Local Foreign State PID — UDP rows lack State and are skipped.
        if (f.size < 5 || !f[0].startsWith("TCP", ignoreCase = true)) return@mapNotNull null
        // A listening socket has a wildcard foreign address with port 0 or "*"; rows with a real
        // remote peer are dropped here rather than through the State column.
        if (!f[2].matches(Regex("^(0\\.0\\.0\\.0|\\[::]|\\*):(0|\\*)$"))) return@mapNotNull null
        // The local address is normalized the same way as the other sources, and rows with an
        // unparsable endpoint are skipped.
        val (address, port) = splitHostPort(f[1]) ?: return@mapNotNull null
        // The pid is taken from the last column, and a non-numeric value drops the row.
        Listener(port, address, f.last().toLongOrNull() ?: return@mapNotNull null)
    }.toList()

/** Tab-separated pid, name, path and command line, one process per line.
 *  A process is owned when its path is known and lies outside [systemRoot]. */
fun parseWindowsProcesses(output: String, systemRoot: String = "C:\\Windows"): Map<Long, ProcessInfo> {
    // A single trailing backslash is appended, so "c:\windowsapps\x.exe" does not count as being
    // under "C:\Windows".
    val root = systemRoot.lowercase().trimEnd('\\', '/') + "\\"
    return buildMap {
        // A leading byte-order mark is stripped first; otherwise the first line's pid cell would
        // fail to parse.
        for (line in output.removePrefix("\uFEFF").lineSequence()) {
            val f = line.split('\t')
            // Header lines, blank lines and lines without a numeric first cell are skipped; a
            // repeated pid overwrites the earlier entry.
            val pid = f.getOrNull(0)?.trim()?.toLongOrNull() ?: continue
            val path = f.cellOrNull(2)
            val name = f.cellOrNull(1) ?: "PID $pid"
            val command = f.cellOrNull(3)
            // a missing path counts as the system's
            val ownedBySystem = path == null || path.lowercase().startsWith(root)
            put(pid, ProcessInfo(pid, name, command, path = path, owned = !ownedBySystem))
        }
    }
}

/** `tasklist /FO CSV` output: every cell is quoted and inner quotes are
 *  doubled ("" for "). */
fun parseTasklistCsv(output: String): Map<Long, ProcessInfo> {
    // Matches one quoted cell of non-quote characters or doubled quotes; group 1 holds the content
    // with its quotes still doubled.
    val cell = Regex("\"((?:[^\"]|\"\")*)\"")
    return buildMap {
        for (line in output.lineSequence()) {
            val f = cell.findAll(line).map { it.groupValues[1].replace("\"\"", "\"") }.toList()
            // The pid is the second column, so the header row ("PID") fails to parse and is
            // skipped; f[0] exists whenever f[1] does.
            val pid = f.getOrNull(1)?.toLongOrNull() ?: continue
            // Every process from this source is marked unowned, so all of its rows count as
            // protected.
            put(pid, ProcessInfo(pid, f[0], owned = false))
        }
    }
}

/**
 * Reads lsof field output, where each line's first character tags the field. A "p" line makes a
 * pid current, and the following c, L and n lines apply to that pid. When no user is given, every
 * process counts as owned.
 */
fun parseLsof(output: String, user: String? = null): Pair<List<Listener>, Map<Long, ProcessInfo>> {
    val listeners = mutableListOf<Listener>()
    val processes = mutableMapOf<Long, ProcessInfo>()
    var pid: Long? = null
    for (line in output.lineSequence()) {
        if (line.isEmpty()) continue
        val value = line.substring(1)
        when (line[0]) {
            // an unparsable pid line keeps the previous pid current
            'p' -> value.toLongOrNull()?.let { p ->
                pid = p
                // A repeated "p" line for the same pid keeps the information already gathered for
                // it.
                processes.getOrPut(p) {
                    ProcessInfo(p, "PID $p", owned = user == null)
                }
            }
            'c' -> pid?.let {
                // getValue cannot fail, because pid only ever holds values that were inserted on
                // the "p" branch.
                processes[it] = processes.getValue(it).copy(name = value)
            }
            'L' -> pid?.let {
                // With a user given, a process is owned only when its login field equals that user
                // exactly.
                processes[it] = processes.getValue(it).copy(owned = user == null || value == user)
            }
            // keep only the local endpoint of "local->remote"
            'n' -> pid?.let {
                val endpoint = value.substringBefore("->")
                splitHostPort(endpoint)?.let { (address, port) ->
                    listeners.add(Listener(port, address, it))
                }
            }
        }
    }
    return listeners to processes
}

/**
 * Keeps LISTEN rows only, reading the fourth column as the local address.
 */
fun parseSs(output: String): Pair<List<Listener>, Map<Long, ProcessInfo>> {
    val listeners = mutableListOf<Listener>()
    val processes = mutableMapOf<Long, ProcessInfo>()
    // Captures each ("name",pid=N entry, so a socket shared by several processes yields one
    // listener per pid.
    val procTag = Regex("\\(\"([^\"]+)\",pid=(\\d+)")
    for (line in output.lineSequence()) {
        val f = line.trim().split(Regex("\\s+"))
        if (f.size < 4 || !f[0].equals("LISTEN", ignoreCase = true)) continue
        val (address, port) = splitHostPort(f[3]) ?: continue
        for (m in procTag.findAll(line)) {
            val pid = m.groupValues[2].toLong()
            listeners.add(Listener(port, address, pid))
            // The first name seen for a pid is kept, and every process from this source is marked
            // owned.
            processes.getOrPut(pid) { ProcessInfo(pid, m.groupValues[1], owned = true) }
        }
    }
    return listeners to processes
}

/** `ps` output with a pid and a command per line. */
fun parsePs(output: String): Map<Long, String> {
    // Allows leading spaces and trims trailing whitespace from the command; a header such as "PID
    // COMMAND" has no digits and is skipped.
    val line = Regex("^\\s*(\\d+)\\s+(.+?)\\s*$")
    return output.lineSequence().mapNotNull { l ->
        val m = line.find(l) ?: return@mapNotNull null
        // With duplicate pids, toMap keeps the last command.
        m.groupValues[1].toLong() to m.groupValues[2]
    }.toMap()
}

/** The working directory per pid from `lsof -F pn` output: a "p" line names
 *  the pid, the following "n" line its path. */
fun parseLsofCwd(output: String): Map<Long, String> {
    val cwd = mutableMapOf<Long, String>()
    var pid: Long? = null
    for (line in output.lineSequence()) {
        when {
            // An unparsable "p" line clears the current pid, so the following "n" line is ignored;
            // parseLsof instead keeps the previous pid in that case.
            line.startsWith("p") -> pid = line.substring(1).toLongOrNull()
            // When several "n" lines follow one pid, the last one wins.
            line.startsWith("n") -> pid?.let { cwd[it] = line.substring(1) }
        }
    }
    return cwd
}

/**
 * Returns null for missing columns and for cells that are blank after trimming, which lets callers
 * fall back with ?:.
 */
private fun List<String>.cellOrNull(i: Int): String? =
    getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() }
