/*
 * Receives each snapshot with its changes since the previous one.
 */
package com.selrera.veyra.ports

/** Snapshot subscriber. */
fun interface PortsListener {
    fun updated(snapshot: Snapshot, diff: Diff)
}
