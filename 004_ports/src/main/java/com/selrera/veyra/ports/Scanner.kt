/*
 * Lists listening TCP sockets with platform tools and attaches process details to each owning PID
 * before handing both to buildSnapshot. Windows uses netstat plus PowerShell or tasklist, while
 * other systems use lsof (or ss on Linux), whose output also yields per-scan names and ownership.
 * Detail lookups run only for PIDs missing from the cache, or for all live PIDs when fresh is set.
 * The lock serializes scans because they all read and prune the shared cache.
 */
package com.selrera.veyra.ports

import java.io.File
import java.util.Base64

/**
 * Builds snapshots from operating-system process output. Process details are cached
 * by PID and only looked up again for new PIDs or when a fresh scan is requested.
 */
class Scanner(private val platform: Platform = Platform.current) {
    /**
     * Keyed by PID and pruned every scan to the PIDs still listening, so a PID that stops
     * listening loses its entry and is looked up again if it returns.
     */
    private val cache = HashMap<Long, ProcessInfo>()
    private val lock = Any()

    fun scan(options: BuildOptions = BuildOptions(), fresh: Boolean = false): Snapshot = synchronized(lock) {
        val listeners: List<Listener>
        // Holds the cheap per-scan name and ownership parsed from lsof or ss output; it stays
        // empty on Windows.
        val known = HashMap<Long, ProcessInfo>()
        if (platform == Platform.WINDOWS) {
            listeners = windowsListeners()
        } else {
            val parsed = unixListeners()
            listeners = parsed.first
            known += parsed.second
        }

        val livePids = listeners.map { it.pid }.toHashSet()
        // Removing keys through the keys view also drops their values from the map.
        cache.keys.retainAll(livePids)
        // PIDs of zero or less are never looked up, so on Windows they get no process entry at
        // all.
        val wanted = livePids.filter { pid -> pid > 0 && (fresh || pid !in cache) }

        if (wanted.isNotEmpty()) {
            if (platform == Platform.WINDOWS) {
                val enriched = windowsProcesses(wanted)
                wanted.forEach { pid ->
                    cache[pid] = enriched[pid] ?: ProcessInfo(pid, "PID $pid", owned = false)
                }
            } else {
                val details = unixDetails(wanted)
                wanted.forEach { pid ->
                    val base = known[pid] ?: ProcessInfo(pid, "PID $pid", owned = false)
                    // A PID absent from the details gets a null pair and keeps whatever its base
                    // entry had.
                    val (command, cwd) = details[pid] ?: (null to null)
                    cache[pid] = base.copy(command = command ?: base.command, cwd = cwd ?: base.cwd)
                }
            }
        }

        val processes = livePids.mapNotNull { pid ->
            val current = cache[pid]
            val cheap = known[pid]
            val merged = when {
                // Command and cwd come from the cache, but name and owned always come from this
                // scan's listing, so they stay current even for cached PIDs.
                cheap != null && current != null -> current.copy(name = cheap.name, owned = cheap.owned)
                else -> current ?: cheap
            }
            merged?.let { pid to it }
        }.toMap()

        // Paths compare without case on every platform except Linux, whatever the caller passed.
        buildSnapshot(listeners, processes, options.copy(caseInsensitivePaths = platform != Platform.LINUX))
    }

    private fun windowsListeners(): List<Listener> {
        val ipv4 = parseNetstat(run(listOf("netstat", "-ano", "-p", "TCP")))
        // A TCPv6 failure counts as no IPv6 listeners, while an IPv4 failure propagates.
        val ipv6 = parseNetstat(runCatching { run(listOf("netstat", "-ano", "-p", "TCPv6")) }.getOrDefault(""))
        return ipv4 + ipv6
    }

    private fun unixListeners(): Pair<List<Listener>, Map<Long, ProcessInfo>> = try {
        // Exit status 1 from lsof means no listeners and yields an empty listing instead of an
        // error.
        parseLsof(
            run(listOf("lsof", "-nP", "-iTCP", "-sTCP:LISTEN", "-F", "pcLn"), noMatchIsEmpty = true),
            System.getProperty("user.name"),
        )
    } catch (error: Exception) {
        // On Linux, fall back to ss when lsof fails.
        if (platform != Platform.LINUX) throw error
        parseSs(run(listOf("ss", "-ltnpH")))
    }

    private fun windowsProcesses(pids: List<Long>): Map<Long, ProcessInfo> {
        val systemRoot = System.getenv("SystemRoot") ?: """C:\Windows"""
        // For PIDs 10 and 20 this builds "ProcessId=10 OR ProcessId=20".
        val filter = pids.joinToString(" OR ") { "ProcessId=$it" }
        val script =
            "\$ErrorActionPreference='SilentlyContinue'; " +
            "[Console]::OutputEncoding=[Text.Encoding]::UTF8; " +
            "Get-CimInstance Win32_Process -Filter '$filter' | " +
            "ForEach-Object { ([string]\$_.ProcessId) + [char]9 + \$_.Name + [char]9 + " +
            "\$_.ExecutablePath + [char]9 + (\$_.CommandLine -replace '[\\t\\r\\n]',' ') }"
        // -EncodedCommand takes Base64 of UTF-16LE text, which keeps the script's quotes and
        // dollar signs out of argument parsing.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // PowerShell is the richest source; when it fails, tasklist still supplies names.
        val fromPowerShell = runCatching {
            parseWindowsProcesses(
                run(listOf(
                    "powershell.exe",
                    "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                    "-EncodedCommand", encoded,
                ), timeoutSeconds = 15),
                systemRoot,
            )
        }.getOrDefault(emptyMap())
        // Any non-empty result is returned even if some PIDs are missing; tasklist runs only when
        // PowerShell produced nothing.
        if (fromPowerShell.isNotEmpty()) return fromPowerShell
        val output = runCatching { run(listOf("tasklist", "/fo", "csv", "/nh")) }.getOrDefault("")
        val names = parseTasklistCsv(output)
        // tasklist lists every process, so only the requested PIDs are kept.
        return pids.mapNotNull { pid -> names[pid]?.let { pid to it } }.toMap()
    }

    private fun unixDetails(pids: List<Long>): Map<Long, Pair<String?, String?>> {
        val joined = pids.joinToString(",")
        val commands = runCatching {
            parsePs(run(listOf("ps", "-o", "pid=,args=", "-p", joined), noMatchIsEmpty = true))
        }.getOrDefault(emptyMap())
        val cwds = if (platform == Platform.LINUX) {
            pids.mapNotNull { pid ->
                runCatching { File("/proc/$pid/cwd").toPath().toRealPath().toString() }
                    .getOrNull()
                    ?.let { pid to it }
            }.toMap()
        } else {
            runCatching {
                parseLsofCwd(run(listOf("lsof", "-a", "-d", "cwd", "-Fn", "-p", joined), noMatchIsEmpty = true))
            }.getOrDefault(emptyMap())
        }
        // Every requested PID gets a pair, and either half may be null.
        return pids.associateWith { pid -> commands[pid] to cwds[pid] }
    }
}
