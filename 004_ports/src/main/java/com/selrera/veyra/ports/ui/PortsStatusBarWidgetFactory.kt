/*
 * Registers the ports widget with the status bar under the same id the widget reports, and builds
 * a new PortsStatusBarWidget for each project.
 */
package com.selrera.veyra.ports.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

class PortsStatusBarWidgetFactory : StatusBarWidgetFactory {
    override fun getId(): String = "VeyraPorts.Widget"

    override fun getDisplayName(): String = "Ports in Use"

    override fun createWidget(project: Project): StatusBarWidget = PortsStatusBarWidget(project)
}
