/*
 * Shows a popup of the PERIODS pairs, labelled by each pair's second value, and checks the one
 * whose month count matches the stored setting. Picking another pair writes its month count into
 * the project's settings state and asks HotspotsService to refresh.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.HotspotsSettings
import com.selrera.veyra.hotspots.PERIODS
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.SimpleListCellRenderer

/** Lets the user choose how much history the service reads. */
class ChangePeriodAction : DumbAwareAction() {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // This is the live state object, so the renderer reads months on every row; if months is
        // 6, the pair whose first is 6 renders as its label plus a check.
        val settings = HotspotsSettings.of(project).state

        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(PERIODS)
            .setTitle("How Much Git History to Read")
            .setRenderer(SimpleListCellRenderer.create("") { period ->
                if (period.first == settings.months) period.second + "  ✓" else period.second
            })
            .setItemChosenCallback { period ->
                if (period.first != settings.months) {
                    // Reached only when the choice differs from the stored count, so picking the
                    // current period triggers no refresh.
                    settings.months = period.first
                    HotspotsService.of(project).refresh()
                }
            }
            .createPopup()
            .showInBestPositionFor(e.dataContext)
    }
}
