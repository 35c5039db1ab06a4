/*
 * Checkbox action bound to the showSystem setting. A click stores the new value and rescans at
 * once.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.PortsSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware

class ToggleSystemAction : ToggleAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun isSelected(e: AnActionEvent) = PortsSettings.get().state.showSystem
    override fun setSelected(e: AnActionEvent, state: Boolean) {
        PortsSettings.get().state.showSystem = state
        // Rescans right away so subscribers get a snapshot produced under the new showSystem
        // value.
        PortsService.get().refreshNow()
    }
}
