/*
 * Provides js(), which wraps any string as a double-quoted script literal.
 */
package com.selrera.veyra.aura

/** Quotes and escapes a string as a JavaScript string literal. */
fun js(s: String): String = buildString {
    append('"')
    for (c in s) {
        when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            // Stops text such as </script> from closing an enclosing HTML script element.
            c == '<' -> append("\\u003c")
            c.code < 0x20 || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
    append('"')
}
