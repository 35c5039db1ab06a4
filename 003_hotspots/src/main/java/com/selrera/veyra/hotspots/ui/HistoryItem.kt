package com.selrera.veyra.hotspots.ui

/** A commit: its hash, subject line and meta text. */
data class HistoryItem(val hash: String, val subject: String, val meta: String)
