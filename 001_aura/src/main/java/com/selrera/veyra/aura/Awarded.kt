/*
 * Result of an award: the new state, its events, and rankUp, which defaults to null.
 */
package com.selrera.veyra.aura

data class Awarded(val state: AuraState, val events: List<AuraEvent>, val rankUp: Rank? = null)
