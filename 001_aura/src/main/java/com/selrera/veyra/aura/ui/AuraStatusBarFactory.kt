/*
 * Registers the per-project status bar widget. The platform offers it only while both the enabled
 * and status bar settings are on, and it creates one AuraWidget per project.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraService
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

internal class AuraStatusBarFactory : StatusBarWidgetFactory {
    override fun getId() = "AuraVeyra.Widget"
    override fun getDisplayName() = "Aura Veyra"

    override fun isAvailable(project: Project): Boolean {
        val s = AuraService.getInstance().settings
        return s.enabled && s.statusBar
    }

    override fun createWidget(project: Project): StatusBarWidget = AuraWidget(project)
}
