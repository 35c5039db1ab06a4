/*
 * Enables the action whenever a project is present and, when invoked, activates the tool window
 * registered as TOOL_WINDOW_ID, doing nothing if none is registered.
 */
package com.selrera.veyra.devicelab.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindowManager

/** Opens the Device Lab tool window. */
internal class ShowDeviceLabAction : DumbAwareAction() {
    /**
     * update only reads e.project, so it can run on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null)
    }
}
