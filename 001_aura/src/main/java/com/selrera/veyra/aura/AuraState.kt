/*
 * Immutable snapshot of aura progress whose defaults are zeros and empties, so AuraState() is the
 * starting state and all changes need copy().
 */
package com.selrera.veyra.aura

data class AuraState(
    val total: Int = 0, val days: Map<String, Int> = emptyMap(),
    val streak: Int = 0, val bestStreak: Int = 0, val lastDay: String = "",
    val counts: Map<String, Int> = emptyMap(), val events: List<AuraEvent> = emptyList(),
    val activeDay: String = "",          // day the active minutes below belong to
    val activeMinutes: Int = 0,          // active minutes on activeDay
)
