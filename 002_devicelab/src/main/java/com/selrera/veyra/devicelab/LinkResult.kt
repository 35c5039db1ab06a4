/*
 * Formats a deep link's landing screen, start kind and timing into one readable line.
 */
package com.selrera.veyra.devicelab

/** Where a deep link landed and how the app reacted. */
data class LinkResult(
    val activity: String?,
    val launch: String?,
    val millis: Long?,
) {
    val summary: String
        get() {
            // E.g. "pkg/.ui.Main" gives "Main"; a null activity gives "the app".
            val screen = activity
                ?.substringAfterLast('/')
                ?.removePrefix(".")
                ?.substringAfterLast('.')
                ?: "the app"
            val how = when (launch) {
                "HOT" -> "hot start"
                "COLD" -> "cold start"
                "WARM" -> "warm start"
                else -> "already open"
            }
            // Time appears only with a known launch and positive millis, e.g. "Main (cold start,
            // 420 ms)".
            val speed = if (launch == null || millis == null || millis <= 0) "" else ", ${millis} ms"
            return "$screen ($how$speed)"
        }
}
