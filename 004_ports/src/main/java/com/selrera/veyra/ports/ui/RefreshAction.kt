/*
 * Menu action that asks PortsService for an immediate rescan. Its update runs on a background
 * thread, and because it is DumbAware it stays available during indexing.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortsService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/** Forces an immediate scan. */
class RefreshAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun actionPerformed(e: AnActionEvent) {
        PortsService.get().refreshNow(true)
    }
}
