package com.selrera.veyra.devicelab

/**
 * A deep link, and where it came from.
 */
data class DeepLink(val uri: String, val source: String)
