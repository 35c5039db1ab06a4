/*
 * Each section pairs an enum constant with the label text shown for it.
 */
package com.selrera.veyra.ports

/** Section of the panel a finding belongs to. */
enum class GroupId(val label: String) {
    WORKSPACE("This Project"),
    APPS("Apps & Dev Servers"),
    EDITORS("Editors & Tools"),
    SYSTEM("System & Other Users"),
}
