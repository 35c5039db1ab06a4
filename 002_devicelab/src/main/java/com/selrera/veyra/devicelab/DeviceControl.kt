package com.selrera.veyra.devicelab

import java.util.Locale
import kotlin.time.Duration.Companion.seconds

/** Everything Device Lab does to a device: one shell call per action, nothing held open. */
class DeviceControl(private val adb: Adb, val serial: String) {

  /** Run `adb -s <serial> <args…>`. */
  private fun adbRun(args: List<String>, timeoutMs: Long = 15.seconds.inWholeMilliseconds): AdbResult =
    adb.run(listOf("-s", serial) + args, timeoutMs)

  /** Run `adb -s <serial> shell <command>` and return stdout, folding adb's `Error:` lines. */
  fun shell(command: String, timeoutMs: Long = 15.seconds.inWholeMilliseconds): String {
    // The command goes to the device shell as one argument, so callers' "; " chains run there in a
    // single invocation.
    val result = adbRun(listOf("shell", command), timeoutMs)
    // On a nonzero exit the message uses adb's error text, then trimmed stdout, then the exit
    // code, so it is never blank.
    if (!result.ok) throw DeviceException(result.error.ifBlank { result.text.trim() }.ifBlank { "adb exited with ${result.exit}" })
    // Some `cmd`s print `Error:` yet still exit 0.
    result.text.lineSequence().firstOrNull { it.startsWith("Error:") || it.startsWith("Exception occurred") || it.startsWith("Failure") }
      ?.let { throw DeviceException(it.removePrefix("Error:").trim()) }
    // Stdout comes back untrimmed; callers search or parse it themselves.
    return result.text
  }

  /** Read the current value of every override in a single round trip. */
  fun readState(): DeviceState {
    // Sectioned so one absent setting can't shift the rest.
    val listings = listOf(
      "sdk" to "getprop ro.build.version.sdk",
      "release" to "getprop ro.build.version.release",
      "night" to "cmd uimode night",
      "font" to "settings get system font_scale",
      "density" to "wm density",
      "anim" to "settings get global window_animation_scale",
      "layout" to "getprop debug.layout",
      "taps" to "settings get system show_touches",
      "rtl" to "settings get global debug.force_rtl",
      "airplane" to "settings get global airplane_mode_on",
    )
    // Each command is preceded by an echoed "@@key" marker, giving "echo '@@sdk'; getprop
    // ro.build.version.sdk; echo '@@release'; …", and all ten run in one shell call.
    val output = shell(listings.joinToString("; ") { (key, cmd) -> "echo '@@$key'; $cmd" })
    // parseSections splits the output on those markers, and stateFrom builds the DeviceState from
    // the keyed sections.
    return stateFrom(parseSections(output))
  }

  // region The overrides.

  fun setTheme(theme: Theme) { shell("cmd uimode night ${theme.arg}") }

  fun setFontScale(scale: Float) { shell("settings put system font_scale ${format(scale)}") }

  /** `null` restores the screen's own density; a value forces it (logical dpi). */
  fun setDensity(dpi: Int?) { shell(if (dpi == null) "wm density reset" else "wm density $dpi") }

  /** Scales all three animation settings at once. */
  fun setAnimationScale(scale: Float) {
    // The scale is formatted once, and all three puts are joined into one shell call.
    val value = format(scale)
    shell(listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale").joinToString("; ") { setting ->
      "settings put global $setting $value"
    })
  }

  /** Outlines every View. */
  fun setLayoutBounds(on: Boolean) {
    // The property receives the Boolean's text, "true" or "false". The service call's output is
    // discarded, so none of it reaches shell's error-line check.
    shell("setprop debug.layout $on; service call activity 1599295570 > /dev/null")
  }

  fun setShowTaps(on: Boolean) { shell("settings put system show_touches ${if (on) 1 else 0}") }

  /** Forces RTL layout. Needs the app to declare `supportsRtl`. */
  fun setForceRtl(on: Boolean) {
    // The global setting and the system property both get 1 or 0, then the same activity service
    // call as setLayoutBounds runs with its output discarded.
    shell("settings put global debug.force_rtl ${if (on) 1 else 0}; setprop debug.force_rtl ${if (on) 1 else 0}; service call activity 1599295570 > /dev/null")
  }

  /**
   * The caller supplies sdk rather than this method reading it; restore passes DeviceState.sdk.
   */
  fun setAirplane(on: Boolean, sdk: Int) {
    // From API 30 the connectivity command toggles the mode. Below that, the setting is written
    // and an AIRPLANE_MODE broadcast is sent with state true or false.
    if (sdk >= 30) shell("cmd connectivity airplane-mode ${if (on) "enable" else "disable"}")
    else shell("settings put global airplane_mode_on ${if (on) 1 else 0}; am broadcast -a android.intent.action.AIRPLANE_MODE --ez state $on > /dev/null")
  }

  /** Clean status bar via the demo-mode broadcast. */
  fun setDemoMode(on: Boolean) {
    val head = "am broadcast -a com.android.systemui.demo -e command"
    // Turning off only sends exit. Turning on first sets sysui_demo_allowed to 1, then enters demo
    // mode and pins clock, battery, network and notifications, each with its output discarded.
    val command = if (!on) "$head exit > /dev/null"
    else listOf(
      "settings put global sysui_demo_allowed 1",
      "$head enter",
      "$head clock -e hhmm 1200",
      "$head battery -e level 100 -e plugged false",
      "$head network -e wifi show -e level 4 -e fully true",
      "$head network -e mobile show -e datatype none -e level 4",
      "$head notifications -e visible false",
    ).joinToString("; ") { "$it > /dev/null" }
    shell(command)
  }

  // endregion
  // region Per-app.

  /** Whether [pkg] is installed; any failure counts as not installed. */
  fun isInstalled(pkg: String): Boolean =
    runCatching { shell("pm path ${shellQuote(pkg)}").contains("package:") }.getOrDefault(false)

  /** [tag] is a locale tag. */
  fun setAppLanguage(pkg: String, tag: String) {
    // Package and tag are shell-quoted because they are placed into a shell command string.
    shell("cmd locale set-app-locales ${shellQuote(pkg)} --locales ${shellQuote(tag)}")
  }

  fun appLanguage(pkg: String): String =
    parseAppLocales(shell("cmd locale get-app-locales ${shellQuote(pkg)}"))

  /** Permissions, from `dumpsys package`. */
  fun permissions(pkg: String): List<Permission> =
    parsePermissions(shell("dumpsys package ${shellQuote(pkg)}", timeoutMs = 20.seconds.inWholeMilliseconds))

  fun setPermission(pkg: String, permission: String, granted: Boolean) {
    // Granted picks grant or revoke. Failures surface through shell's Error, Exception and Failure
    // line check.
    shell("pm ${if (granted) "grant" else "revoke"} ${shellQuote(pkg)} ${shellQuote(permission)}")
  }

  /** Force-stop then relaunch, so the process starts cold. */
  fun restartApp(pkg: String) {
    val quoted = shellQuote(pkg)
    // force-stop runs first in the same call, so monkey then starts a fresh process with one event
    // on the LAUNCHER category.
    val launched = shell("am force-stop $quoted; monkey -p $quoted -c android.intent.category.LAUNCHER 1")
    // monkey reports a missing launcher activity in its output, and that case is turned into an
    // error here.
    if (launched.contains("No activities found")) throw DeviceException("$pkg has no launcher screen to open")
  }

  fun clearData(pkg: String) {
    val out = shell("pm clear ${shellQuote(pkg)}")
    // Output without "Success" counts as failure even when adb exited 0.
    if (!out.contains("Success")) throw DeviceException("Couldn't clear $pkg's data")
  }

  /** Open [uri] exactly as a tap on an HTML link would. */
  fun openLink(uri: String, pkg: String?): LinkResult {
    // A null or blank pkg gives an empty suffix and no target package; otherwise a space and the
    // quoted package follow the data URI.
    val target = pkg?.ifBlank { null }?.let { " ${shellQuote(it)}" }.orEmpty()
    // -W waits for the launch to complete, which is why the timeout is 30 seconds.
    val out = try {
      shell("am start -W -a android.intent.action.VIEW -c android.intent.category.BROWSABLE -d ${shellQuote(uri)}$target",
        timeoutMs = 30.seconds.inWholeMilliseconds)
    } catch (e: DeviceException) {
      // Only the resolution failure is reworded to name the URI; any other DeviceException is
      // rethrown unchanged.
      if (e.message.orEmpty().contains("unable to resolve Intent")) throw DeviceException("No app opens $uri")
      throw e
    }
    return parseLaunch(out)
  }

  /** Capture and return the PNG bytes, already verified. */
  fun screenshot(): ByteArray {
    // exec-out streams raw stdout, so the PNG is read from result.bytes instead of text.
    val result = adbRun(listOf("exec-out", "screencap", "-p"), 30.seconds.inWholeMilliseconds)
    // Checking the PNG signature means we never ship an adb error page as an image.
    val png = result.bytes
    // This requires success, at least 8 bytes, and the byte at index 1 equal to 'P'.
    val valid = result.ok && png.size >= 8 && png[1] == 'P'.code.toByte()
    if (valid) return png
    throw DeviceException(result.error.ifBlank { "The screenshot failed" })
  }

  // endregion

  /** Put every override back where we found it. */
  fun restore(before: DeviceState) {
    // Each setter is a separate shell call in this fixed order, and an exception stops the
    // remaining ones.
    setTheme(before.theme)
    setFontScale(before.fontScale)
    // A density equal to physicalDensity becomes null, which resets it. For example, 420 against a
    // physical 420 issues "wm density reset", while 480 forces 480.
    setDensity(before.density.takeIf { it != before.physicalDensity })
    setAnimationScale(before.animationScale)
    setLayoutBounds(before.layoutBounds)
    setShowTaps(before.showTaps)
    setForceRtl(before.forceRtl)
    setAirplane(before.airplane, before.sdk)
    // readState never queries demo mode, so restore always exits it.
    setDemoMode(false)
  }
}

/*
 * Holds the fixed option lists the UI offers and pure text parsers that turn captured device
 * output into typed values, with no I/O. parseSections splits "@@name"-headed output into a
 * name→body map, and stateFrom reads that map's keys into a DeviceState. The launch, permission
 * and app-locale parsers each take raw text on their own, while densityFor and fontScales derive
 * choices from DeviceState values.
 */
// ── Static option lists exposed to the UI ─────────────────────────────────

val DISPLAY_SIZES: List<Pair<String, Float>> = listOf(
    "Small" to 0.85f, "Default" to 1f, "Large" to 1.1f,
    "Larger" to 1.2f, "Largest" to 1.3f,
)

val ANIMATION_SCALES: List<Pair<String, Float>> = listOf(
    "Off" to 0f, "0.5×" to 0.5f, "Normal" to 1f,
    "2× slower" to 2f, "5× slower" to 5f, "10× slower" to 10f,
)

// Language tag → label; "" means the system language.
val LANGUAGES: List<Pair<String, String>> = listOf(
    "" to "System language",
    "ar" to "Arabic (right-to-left)",
    "he" to "Hebrew (right-to-left)",
    "de" to "German (long words)",
    "fi" to "Finnish (long words)",
    "ru" to "Russian",
    "hi" to "Hindi",
    "th" to "Thai (tall script)",
    "ja" to "Japanese",
    "zh-CN" to "Chinese (Simplified)",
    "ko" to "Korean",
    "es" to "Spanish",
    "fr" to "French",
    "pt-BR" to "Portuguese (Brazil)",
    "en-XA" to "Pseudo: [Ŀőńğ ãçç€ñţš]",
    "ar-XB" to "Pseudo: mirrored right-to-left",
)

// ── Pure parsers (no I/O) ─────────────────────────────────────────────────

// Parses a launch summary for activity, launch state and total time.
fun parseLaunch(text: String): LinkResult {
    // Each field is matched separately and is null when its line is absent, so partial output
    // still yields a result; MULTILINE anchors ^ at every line.
    val activity = Regex("""^Activity: (\S+)""", RegexOption.MULTILINE).find(text)?.groupValues?.get(1)
    val state = Regex("""^LaunchState: (COLD|WARM|HOT)""", RegexOption.MULTILINE).find(text)?.groupValues?.get(1)
    val ms = Regex("""^TotalTime: (\d+)""", RegexOption.MULTILINE).find(text)?.groupValues?.get(1)?.toLongOrNull()
    return LinkResult(activity, state, ms)
}

/** Strips trailing zeros for display: 1.00 → "1.0", 1.30 → "1.3", 0.85 → "0.85". */
private fun format(value: Float): String {
    // Locale.ROOT keeps '.' as the separator so the trims work: 1.00 becomes "1." then "1", and
    // the next line restores "1.0".
    val s = String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')
    return if ('.' in s) s else "$s.0"
}

/** Splits "@@name"-marked output into name→trimmed body. */
internal fun parseSections(text: String): Map<String, String> {
    val out = LinkedHashMap<String, StringBuilder>()
    var current: StringBuilder? = null
    // Dropping "\r" lets CRLF output split cleanly, with no stray carriage returns in names or
    // bodies.
    for (line in text.replace("\r", "").lines()) {
        if (line.startsWith("@@")) {
            // A repeated header replaces the earlier body with a fresh builder, while the key
            // keeps its first position in the map.
            current = StringBuilder().also { out[line.removePrefix("@@").trim()] = it }
        } else {
            // Lines before the first "@@" header have no current builder and are dropped.
            current?.append(line)?.append('\n')
        }
    }
    return out.mapValues { it.value.toString().trim() }
}

internal fun stateFrom(sections: Map<String, String>): DeviceState {
    val density = sections["density"].orEmpty()
    // For "Physical density: 420\nOverride density: 480" this gives 420 and 480; with no override
    // line density falls back to 420, and with no physical line it is 0.
    fun dpi(kind: String): Int? = Regex("$kind density: (\\d+)").find(density)?.groupValues?.get(1)?.toInt()
    val physical = dpi("Physical") ?: 0
    val override = dpi("Override")
    // "Night mode: yes" gives "yes" and so DARK; text without a colon gives "", which falls to
    // LIGHT like any unknown value.
    val night = sections["night"].orEmpty().substringAfter(':', "").trim()
    return DeviceState(
        sdk = sections["sdk"]?.trim()?.toIntOrNull() ?: 0,
        release = sections["release"]?.trim().orEmpty(),
        theme = when (night) { "yes" -> Theme.DARK; "auto", "custom" -> Theme.AUTO; else -> Theme.LIGHT },
        fontScale = sections["font"]?.toFloatOrNull() ?: 1f,
        physicalDensity = physical,
        density = override ?: physical,
        animationScale = sections["anim"]?.toFloatOrNull() ?: 1f,
        layoutBounds = sections["layout"].flag(),
        showTaps = sections["taps"].flag(),
        forceRtl = sections["rtl"].flag(),
        airplane = sections["airplane"].flag(),
    )
}

/**
 * Only "1" or "true" count as on; null, blank or any other text reads as false.
 */
private fun String?.flag(): Boolean =
    when (this?.trim()) { "1", "true" -> true; else -> false }

// ══════════════════════════════════════════════════════════════════════════
// PERMISSIONS — granted-state parsing
// ══════════════════════════════════════════════════════════════════════════

/** Parses the indented "runtime permissions:" block; sorted by short name. */
fun parsePermissions(text: String): List<Permission> {
    val lines = text.replace("\r", "").lines()
    val start = lines.indexOfFirst { it.trim() == "runtime permissions:" }
    if (start < 0) return emptyList()
    // The header's leading-space count is the baseline: for a header at 4 spaces, lines at 6 are
    // read, and the first blank line or line at 4 or fewer ends the block.
    val base = lines[start].takeWhile { it == ' ' }.length
    val out = LinkedHashMap<String, Permission>()
    for (line in lines.drop(start + 1)) {
        if (line.isBlank()) break
        val indent = line.takeWhile { it == ' ' }.length
        if (indent <= base) break
        // Lines in the block that don't match "name: granted=true|false" are skipped without
        // ending it.
        val m = Regex("""^\s*([\w.]+): granted=(true|false)""").find(line) ?: continue
        // putIfAbsent keeps the first entry when a permission name is listed twice.
        out.putIfAbsent(m.groupValues[1], Permission(m.groupValues[1], m.groupValues[2] == "true"))
    }
    return out.values.sortedBy { it.shortName }
}

// ══════════════════════════════════════════════════════════════════════════
// PER-APP LANGUAGE
// ══════════════════════════════════════════════════════════════════════════

/** First locale tag listed in "are [...]", or "" (system). */
fun parseAppLocales(text: String): String =
    Regex("""are \[([^]]*)]""").find(text)?.groupValues?.get(1)?.split(',')?.firstOrNull()?.trim().orEmpty()

// ══════════════════════════════════════════════════════════════════════════
// DISPLAY & FONT — pure primitives
// ══════════════════════════════════════════════════════════════════════════

/** Effective density for a display-size factor: round(physical × factor). */
internal fun densityFor(physical: Int, factor: Float): Int = Math.round(physical * factor)

/**
 * Font scales QA should cover, gated by the device SDK level:
 * the normal 0.85/1.15/1.3 presets, plus the API 34+ range
 * extension to 2.0×.
 */
internal fun fontScales(sdk: Int): List<Pair<String, Float>> = buildList {
    add("Small (85 %)" to 0.85f)
    add("Default" to 1.0f)
    add("Large (115 %)" to 1.15f)
    add("Largest (130 %)" to 1.3f)
    // API 34 and above get three extra steps up to 2.0, matching largestFontScale, which gives 2.0
    // there and 1.3 below.
    if (sdk >= 34) {
        add("150 %" to 1.5f)
        add("180 %" to 1.8f)
        add("200 % (maximum)" to 2.0f)
    }
}

/** The largest scale the device can do — the ceiling, stated plainly. */
internal fun largestFontScale(sdk: Int): Float = if (sdk >= 34) 2.0f else 1.3f
