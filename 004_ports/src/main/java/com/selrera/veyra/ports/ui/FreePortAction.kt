/*
 * Asks for a port number, finds the program listening on it with a fresh background scan, and
 * hands the first match to confirmAndStop once the task succeeds. The validator accepts only
 * trimmed integers from 1 to 65535, so the dialog can't close on anything else. When the first
 * scan finds nothing while system entries are hidden, the scan is repeated with showSystem
 * switched on. Afterwards the setting is switched off again and the view is refreshed.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortEntry
import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.PortsSettings
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages

class FreePortAction : AnAction(AllIcons.Actions.Cancel), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        val validator = object : InputValidator {
            override fun checkInput(inputString: String?) =
                inputString?.trim()?.toIntOrNull()?.let { it in 1..65535 } == true

            override fun canClose(inputString: String?) = checkInput(inputString)
        }
        val input = Messages.showInputDialog(
            project,
            "Which port do you want to free?",
            "Free a Port",
            null,
            "3000",
            validator,
        ) ?: return
        // Cancel yields null and returns above; the input is parsed again here because the dialog
        // returns the raw string.
        val port = input.trim().toIntOrNull() ?: return

        object : Task.Backgroundable(project, "Finding the program on port $port", false) {
            /**
             * Written in run on the background thread and read in onSuccess once the task has
             * finished.
             */
            private var entries: List<PortEntry> = emptyList()
            override fun run(indicator: ProgressIndicator) {
                entries = PortsService.get().scanNow().byPort[port].orEmpty()
                // If nothing shows and system services are hidden, look once more with them included.
                if (entries.isEmpty() && !PortsSettings.get().state.showSystem) {
                    PortsSettings.get().state.showSystem = true
                    try {
                        entries = PortsService.get().scanNow().byPort[port].orEmpty()
                    } finally {
                        PortsSettings.get().state.showSystem = false
                        PortsService.get().refreshNow()
                    }
                }
            }

            override fun onSuccess() {
                if (entries.isEmpty()) {
                    notify(project, "Port $port is already free.")
                    return
                }
                // When several entries share the port, only the first is offered.
                confirmAndStop(project, entries.first())
            }
        }.queue()
    }
}
