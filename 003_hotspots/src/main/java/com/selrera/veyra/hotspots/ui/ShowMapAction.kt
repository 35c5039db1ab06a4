/*
 * Action that reveals the hotspots tool window, passing the invoking file's stats path as the
 * focus. When there is no file, or the file has no stats, the focus passed is null.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Reveals the hotspots tool window, focused on the file the action was
 * invoked on when that file has stats.
 */
class ShowMapAction : DumbAwareAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val focus = fileOf(e)?.let { HotspotsService.of(project).statFor(it)?.path }
        HotspotsToolWindowFactory.reveal(project, focus)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
