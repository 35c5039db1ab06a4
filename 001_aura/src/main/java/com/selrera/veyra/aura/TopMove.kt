/*
 * Summarises a move by emoji, label, aura value and times count, compared by value.
 */
package com.selrera.veyra.aura

data class TopMove(val emoji: String, val label: String, val aura: Int, val times: Int)
