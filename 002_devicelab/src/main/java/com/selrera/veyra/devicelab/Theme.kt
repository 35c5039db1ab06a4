/*
 * Lists the selectable themes, each pairing a display label with its argument value.
 */
package com.selrera.veyra.devicelab

/** A theme choice: a display [label] and the [arg] value that selects it. */
enum class Theme(val label: String, val arg: String) {
    LIGHT("Light", "no"),
    DARK("Dark", "yes"),
    AUTO("Auto", "auto"),
}
