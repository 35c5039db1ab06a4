/*
 * Action that copies the caption through the service, then posts an information notification. It
 * stays usable during indexing, and its update step runs on a background thread.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Copies the aura caption and confirms with a notification. */
internal class CopyAuraCaptionAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        AuraService.getInstance().copyCaption()
        notify(e.project, "Aura caption copied.")
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
