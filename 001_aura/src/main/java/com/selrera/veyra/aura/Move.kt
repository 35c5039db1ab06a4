/*
 * Bundles one move's aura amount, emoji, text and daily figure; roast is false unless a caller
 * passes it.
 */
package com.selrera.veyra.aura

data class Move(
    val aura: Int,
    val emoji: String,
    val text: String,
    val daily: Int,
    val roast: Boolean = false,
)
