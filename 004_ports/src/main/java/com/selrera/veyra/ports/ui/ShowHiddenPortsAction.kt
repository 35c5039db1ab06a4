/*
 * Clears every hidden port in the settings, triggers a rescan, and sends a notification naming the
 * ports that were restored.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.PortsSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/**
 * Clears the list of hidden ports so they are shown again.
 * Only offered when there's something hidden to bring back.
 */
class ShowHiddenPortsAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Enabled only while at least one port is hidden.
        e.presentation.isEnabled = PortsSettings.get().state.hiddenPorts.isNotEmpty()
    }

    override fun actionPerformed(e: AnActionEvent) {
        val hidden = PortsSettings.get().state.hiddenPorts
        // Built before the clear, because after it the set would be empty and the message would
        // list nothing.
        val ports = hidden.sorted().joinToString(", ")
        hidden.clear()
        // Rescans now so the restored ports appear in the next snapshot.
        PortsService.get().refreshNow()
        // One port has no comma: {3000} gives "port 3000". {8080, 3000} gives "ports 3000, 8080",
        // sorted.
        val noun = if (',' in ports) "ports" else "port"
        notify(e.project, "Showing $noun $ports again.")
    }
}
