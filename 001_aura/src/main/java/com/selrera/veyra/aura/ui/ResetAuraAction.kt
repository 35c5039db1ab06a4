/*
 * Action that calls the service's reset only when the user picks Reset in a yes/no dialog. Cancel
 * or closing the dialog leaves aura untouched. The dialog is parented to the event's project,
 * which may be null.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages

/** Resets aura to 0 after a confirmation. */
internal class ResetAuraAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val answer = Messages.showYesNoDialog(
            e.project,
            "Reset your aura to 0? Your rank, streak and history go too.",
            "Reset My Aura",
            "Reset",
            "Cancel",
            null,
        )
        if (answer == Messages.YES) AuraService.getInstance().reset()
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
