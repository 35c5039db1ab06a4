/*
 * Looks up the selected file's stats and the current analysis in HotspotsService and turns them
 * into a notification. Its title gives the level label and rank, and its body gives the explain
 * text plus the time since the file's last change, measured to the analysis end. Links open the
 * map, the file history and, when coupled files exist, those files together.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.Level
import com.selrera.veyra.hotspots.Status
import com.selrera.veyra.hotspots.ago
import com.selrera.veyra.hotspots.explain
import com.selrera.veyra.hotspots.level
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Explains, in plain language, why a particular file is (or isn't) a hotspot. */
class ExplainAction : DumbAwareAction() {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val file = fileOf(e) ?: return
        val service = HotspotsService.of(project)
        val a = service.analysis
        val f = service.statFor(file)

        // If either is missing there is nothing to explain. The message blames an ongoing scan
        // only while status is SCANNING, and otherwise says the file has no history.
        if (a == null || f == null) {
            notify(
                project,
                if (service.status == Status.SCANNING) "Hotspots is still reading your git history."
                else "Hotspots has no history for ${file.name} (it may be new, generated or left out).",
            )
            return
        }

        val lvl = level(f.score)
        // A rank of 0 drops the "(#n)" suffix, so the title holds just the name and level.
        // CRITICAL and HIGH use the warning type and every other level is informational.
        val n = NotificationGroupManager.getInstance().getNotificationGroup("Hotspots Veyra")
            .createNotification(
                "${f.name}: ${lvl.label}${if (f.rank > 0) " (#${f.rank})" else ""}",
                "${explain(f, a)} Last changed ${ago(f.lastChange, a.until)}.",
                if (lvl == Level.CRITICAL || lvl == Level.HIGH) NotificationType.WARNING else NotificationType.INFORMATION,
            )
        n.addAction(
            NotificationAction.createSimpleExpiring("Show in Map") {
                HotspotsToolWindowFactory.reveal(project, f.path)
            },
        )
        n.addAction(NotificationAction.createSimpleExpiring("File History") { showHistory(project, f.path) })
        // The coupling link appears only when coupledWith returns at least one entry for this
        // path.
        if (a.coupledWith(f.path).isNotEmpty())
            n.addAction(
                NotificationAction.createSimpleExpiring("Open Files That Change With It") {
                    openTogether(project, f.path)
                },
            )
        n.notify(project)
    }

    override fun update(e: AnActionEvent) {
        val file = if (e.project != null) fileOf(e) else null
        e.presentation.isEnabledAndVisible = file != null && !file.isDirectory
    }
}
