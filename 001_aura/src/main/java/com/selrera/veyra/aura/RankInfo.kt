/*
 * Holds the current rank, the next rank or null, and progress as a Double.
 */
package com.selrera.veyra.aura

data class RankInfo(val rank: Rank, val next: Rank?, val progress: Double)
