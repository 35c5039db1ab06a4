/*
 * Adds the selected entry's port to the settings' hidden ports, rescans so the view drops it, and
 * tells the user how to bring it back.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.PortsSettings
import com.intellij.openapi.actionSystem.AnActionEvent

class HidePortAction : EntryAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val entry = entry(e) ?: return
        PortsSettings.get().state.hiddenPorts += entry.port
        PortsService.get().refreshNow()
        notify(e.project, "Port ${entry.port} is hidden. Show it again with Show Hidden Ports.")
    }
}
