/*
 * Pairs a framework id, label and kind with a regex that is compiled once, when the rule is
 * created.
 */
package com.selrera.veyra.ports

import kotlin.text.Regex
import kotlin.text.RegexOption

/** One framework rule. [pattern] is matched case-insensitively. */
private class Rule(val id: String, val label: String, val kind: FrameworkKind, pattern: String) {
    val regex: Regex = Regex(pattern, RegexOption.IGNORE_CASE)
}
