/*
 * Fills the Device Lab tool window with one DeviceLabPanel, owned by the tool window's disposable.
 */
package com.selrera.veyra.devicelab.ui

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/** The Device Lab tool window ([TOOL_WINDOW_ID]). */
internal class DeviceLabToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        toolWindow.contentManager.addContent(
            ContentFactory.getInstance().createContent(DeviceLabPanel(project, toolWindow.disposable), "", false),
        )
    }
}
