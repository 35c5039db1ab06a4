/*
 * Immutable value bundling one event's fields, with data-class equality and copy().
 */
package com.selrera.veyra.aura

data class AuraEvent(val t: Long, val id: MoveId, val aura: Int, val text: String, val emoji: String)
