/*
 * Fills the Ports tool window with one PortsPanel, owned by the tool window's disposable so its
 * subscription to PortsService ends with the window.
 */
package com.selrera.veyra.ports.ui

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

class PortsToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        toolWindow.contentManager.addContent(
            ContentFactory.getInstance().createContent(PortsPanel(project, toolWindow.disposable), "", false),
        )
    }
}
