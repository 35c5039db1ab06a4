/*
 * Stops the selected entry's process through confirmAndStop, and is offered only for entries not
 * marked protected.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortEntry
import com.intellij.openapi.actionSystem.AnActionEvent

class StopAction : EntryAction() {
    override fun enabledFor(entry: PortEntry) = !entry.protected
    override fun actionPerformed(e: AnActionEvent) {
        // With no selected entry it returns without acting.
        confirmAndStop(e.project, entry(e) ?: return)
    }
}
