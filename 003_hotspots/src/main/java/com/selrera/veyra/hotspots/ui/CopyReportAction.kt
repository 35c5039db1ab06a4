/*
 * Builds a Markdown report from the service's latest analysis, its month count and the project
 * name, puts it on the clipboard and confirms through notify. Without an analysis it only explains
 * why nothing was copied.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.markdownReport
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import java.awt.datatransfer.StringSelection

/** Copies the full hotspots report to the clipboard as Markdown. */
class CopyReportAction : DumbAwareAction() {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val service = HotspotsService.of(project)
        // Held in a local so the null check and the report use the same analysis even if the
        // service swaps it in the meantime.
        val analysis = service.analysis
        if (analysis == null) {
            notify(project, "Nothing to report yet: Hotspots is still reading your git history.")
            return
        }
        CopyPasteManager.getInstance()
            .setContents(StringSelection(markdownReport(analysis, service.months, project.name)))
        notify(project, "Hotspots report copied. Paste it into an issue, a pull request or your team chat.")
    }

    override fun update(e: AnActionEvent) {
        // Enabled only while the service holds an analysis, and disabled when there is no project.
        e.presentation.isEnabled =
            e.project?.let { HotspotsService.of(it).analysis } != null
    }
}
