/*
 * Pairs a rank's name, emoji and vibe text with its min value.
 */
package com.selrera.veyra.aura

data class Rank(val name: String, val emoji: String, val min: Int, val vibe: String)
