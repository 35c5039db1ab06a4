/*
 * Holds a permission's grant state; shortName keeps the text after the last dot.
 */
package com.selrera.veyra.devicelab

/** A permission and whether it's granted. */
data class Permission(val name: String, val granted: Boolean) {
    val shortName: String get() = name.substringAfterLast('.')
}
