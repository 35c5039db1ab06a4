/*
 * Lists the ways files can be colored; each constant carries a display label, a one-line hint, and
 * the words for the low and high ends of the key.
 */
package com.selrera.veyra.hotspots

/** What "hot" means. Each mode also supplies the end-labels the key describes. */
enum class ColorMode(val label: String, val hint: String, val low: String, val high: String) {
    /**
     * Declared first, so HOTSPOT has ordinal 0 and leads values().
     */
    HOTSPOT("Hotspots", "Changed often and complex: where bugs live", "calm", "hot"),
    CHURN("Change frequency", "How many commits touched the file", "rarely", "constantly"),
    COMPLEXITY("Complexity", "How deeply nested the code is", "simple", "deeply nested"),
    AGE("Code age", "How long since it last changed", "fresh", "untouched"),
    KNOWLEDGE("Knowledge risk", "Files only one person knows", "shared", "one person"),
}
