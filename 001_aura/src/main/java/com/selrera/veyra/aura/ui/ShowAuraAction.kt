/*
 * Action that reveals the Aura tool window for the event's project without requesting a card. When
 * the event has no project, it does nothing.
 */
package com.selrera.veyra.aura.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Opens the Aura tool window. */
internal class ShowAuraAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        e.project?.let { AuraToolWindowFactory.reveal(it) }
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
