/*
 * Holds one day's key, day text and aura number as a read-only value.
 */
package com.selrera.veyra.aura

data class WeekDay(val key: String, val day: String, val aura: Int)
