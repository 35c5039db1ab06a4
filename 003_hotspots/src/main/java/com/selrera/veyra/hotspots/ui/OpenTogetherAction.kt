/*
 * Editor action that opens the files which usually change in the same commits as the current file.
 * update runs on a background thread and shows the action only when the file has stats and the
 * analysis lists coupled files for its path. actionPerformed resolves that stats path again and
 * hands it to openTogether.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Opens the files that usually change together with the current one.
 */
class OpenTogetherAction : DumbAwareAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val path = fileOf(e)?.let { HotspotsService.of(project).statFor(it)?.path } ?: return
        openTogether(project, path)
    }

    override fun update(e: AnActionEvent) {
        val file = fileOf(e)
        val service = e.project?.let { HotspotsService.of(it) }
        e.presentation.isEnabledAndVisible =
            file != null &&
                    service?.statFor(file)?.let { service.analysis?.coupledWith(it.path)?.isNotEmpty() } == true
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
