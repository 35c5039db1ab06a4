/*
 * Plain three-value enum; ordinal order runs from SHARED to LOST.
 */
package com.selrera.veyra.hotspots

/** How widely knowledge of a file is held. */
enum class Knowledge {
    SHARED,
    SINGLE,
    LOST
}
