/*
 * Holds the fixed option lists the UI offers and pure text parsers that turn captured device
 * output into typed values, with no I/O. parseSections splits "@@name"-headed output into a
 * name→body map, and stateFrom reads that map's keys into a DeviceState. The launch, permission
 * and app-locale parsers each take raw text on their own, while densityFor and fontScales derive
 * choices from DeviceState values.
 */
package com.selrera.veyra.devicelab

import java.util.Locale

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

internal fun stateFrom(v: Map<String, String>): DeviceState {
    val density = v["density"].orEmpty()
    // For "Physical density: 420\nOverride density: 480" this gives 420 and 480; with no override
    // line density falls back to 420, and with no physical line it is 0.
    fun d(p: String): Int? = Regex("$p density: (\\d+)").find(density)?.groupValues?.get(1)?.toInt()
    val physical = d("Physical") ?: 0
    val override = d("Override")
    // "Night mode: yes" gives "yes" and so DARK; text without a colon gives "", which falls to
    // LIGHT like any unknown value.
    val night = v["night"].orEmpty().substringAfter(':', "").trim()
    return DeviceState(
        sdk = v["sdk"]?.trim()?.toIntOrNull() ?: 0,
        release = v["release"]?.trim().orEmpty(),
        theme = when (night) { "yes" -> Theme.DARK; "auto", "custom" -> Theme.AUTO; else -> Theme.LIGHT },
        fontScale = v["font"]?.toFloatOrNull() ?: 1f,
        physicalDensity = physical,
        density = override ?: physical,
        animationScale = v["anim"]?.toFloatOrNull() ?: 1f,
        layoutBounds = v["layout"].flag(),
        showTaps = v["taps"].flag(),
        forceRtl = v["rtl"].flag(),
        airplane = v["airplane"].flag(),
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
