/*
 * Lets the user pick one file and saves its path as the project's chosen adb in DeviceLabService.
 */
package com.selrera.veyra.devicelab.ui

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.DumbAware

/** Lets the developer choose the `adb` binary to use. */
class ChooseAdbAction : AnAction(), DumbAware {
    /**
     * update only reads the project, so background-thread updates suffice.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Allows choosing one plain file, not folders, jars or multiple files.
        val descriptor = FileChooserDescriptor(true, false, false, false, false, false)
            .withTitle("Choose adb")
            .withDescription("adb is in the platform-tools folder of the Android SDK")
        // Runs only on confirmation; cancelling keeps the previous path.
        FileChooser.chooseFile(descriptor, project, null) { file ->
            DeviceLabService.get(project).chosenAdb = file.path
        }
    }
}
