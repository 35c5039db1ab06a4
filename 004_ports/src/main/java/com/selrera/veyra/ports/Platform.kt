/*
 * Classifies the host operating system once, from the os.name property, when the companion first
 * loads.
 */
package com.selrera.veyra.ports

import java.util.Locale

/** Host operating system. */
enum class Platform {
    WINDOWS,
    MAC,
    LINUX,
    ;

    companion object {
        val current: Platform = run {
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            when {
                os.startsWith("windows") -> WINDOWS
                // Any name matching neither test falls back to LINUX.
                os.contains("mac") || os.contains("darwin") -> MAC
                else -> LINUX
            }
        }
    }
}
