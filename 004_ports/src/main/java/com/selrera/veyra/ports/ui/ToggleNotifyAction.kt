/*
 * Checkbox action bound directly to the notifyOnStart setting. The menu reads the setting through
 * isSelected, and a click writes the new value back.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortsSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware

class ToggleNotifyAction : ToggleAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun isSelected(e: AnActionEvent) = PortsSettings.get().state.notifyOnStart
    override fun setSelected(e: AnActionEvent, state: Boolean) {
        // Only stores the flag; unlike ToggleSystemAction, it triggers no rescan.
        PortsSettings.get().state.notifyOnStart = state
    }
}
