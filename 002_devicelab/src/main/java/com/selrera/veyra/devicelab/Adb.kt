/*
 * Finds the adb executable, reads the project's SDK path, parses the device listing and quotes
 * remote shell arguments, all as top-level functions with no shared state. findAdb gathers SDK
 * roots in priority order, using sdkDirFromLocalProperties for the project's own one. It puts any
 * explicit choice before those roots and the PATH entries, and returns the first candidate that
 * passes exists.
 */
package com.selrera.veyra.devicelab

import java.io.File

/**
 * How the device lab runs the `adb` that the Android SDK ships.
 */
interface Adb {
    /** Run `adb <args…>`, giving up after [timeoutMs]. Never throws on a bad exit; reports it. */
    fun run(args: List<String>, timeoutMs: Long): AdbResult
}

// -- Locating adb ------------------------------------------------------------------------------
// Top-level, and handed its environment as arguments, with the real system values as defaults.

// The first `adb` that exists: the chosen one, then each SDK's platform-tools, then the PATH.
fun findAdb(
    chosen: String?, projectDir: String?,
    env: Map<String, String> = System.getenv(),
    home: String = System.getProperty("user.home"),
    windows: Boolean = System.getProperty("os.name").startsWith("Windows", ignoreCase = true),
    mac: Boolean = System.getProperty("os.name").startsWith("Mac", ignoreCase = true),
    exists: (File) -> Boolean = { it.isFile },
): String? {
    // On Windows both the SDK and PATH candidates use the .exe name.
    val exe = if (windows) "adb.exe" else "adb"
    val sdks = buildList {
        // The project's local.properties outranks the environment variables. A missing file or an
        // empty sdk.dir adds nothing.
        if (projectDir != null) File(projectDir, "local.properties").let { f ->
            if (f.isFile) sdkDirFromLocalProperties(f.readText())?.let(::add)
        }
        env["ANDROID_HOME"]?.let(::add)
        env["ANDROID_SDK_ROOT"]?.let(::add)
        // The platform default always comes last. On Windows it is skipped when LOCALAPPDATA is
        // unset.
        when {
            // Android Studio's default SDK location on each platform.
            windows -> env["LOCALAPPDATA"]?.let { add("$it\\Android\\Sdk") }
            mac -> add("$home/Library/Android/sdk")
            else -> add("$home/Android/Sdk")
        }
    }
    val candidates = buildList {
        // An explicitly chosen adb comes first.
        chosen?.takeIf { it.isNotBlank() }?.let { add(File(it)) }
        sdks.forEach { add(File(File(it, "platform-tools"), exe)) }
        // Blank PATH entries are dropped instead of becoming candidates.
        env["PATH"].orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }
            .forEach { add(File(it, exe)) }
    }
    // Returns null when no candidate exists. A root listed twice is simply checked twice.
    return candidates.firstOrNull(exists)?.path
}

// Reads `sdk.dir` from a project's local.properties, unescaping the `\:` and `\\` it may hold.
fun sdkDirFromLocalProperties(text: String): String? {
    // A commented-out #sdk.dir line fails the startsWith test and is skipped.
    val line = text.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("sdk.dir") && '=' in it }
        ?: return null
    // For example, C\:\\Users\\a\\Sdk becomes C:\Users\a\Sdk. An empty value gives null.
    return line.substringAfter('=').trim()
        .replace("\\:", ":").replace("\\\\", "\\")
        .takeIf { it.isNotEmpty() }
}

// `adb devices -l` → one [Device] per row.
fun parseDevices(text: String): List<Device> =
    text.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("List of devices") && !it.startsWith("*") }
        .mapNotNull { line ->
            val cols = line.split(Regex("\\s+"))
            // Rows without both a serial and a state are dropped.
            if (cols.size < 2) return@mapNotNull null
            // Later columns holding a colon split at the first colon, so model:Pixel_8 maps model
            // to Pixel_8. If a key repeats, the later value wins.
            val kv = cols.drop(2).filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
            Device(cols[0], cols[1], kv["model"], kv["product"])
        }
        .toList()

// adb joins shell args and hands them to sh -c, so each argument must be quoted.
fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"
