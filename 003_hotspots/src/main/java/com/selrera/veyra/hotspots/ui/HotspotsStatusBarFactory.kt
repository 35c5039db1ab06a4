/*
 * Registers the Hotspots status bar widget under a fixed ID. It is available on every project and
 * status bar, and each project gets its own HotspotsWidget.
 */
package com.selrera.veyra.hotspots.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

/** Provides the Hotspots status bar widget. */
class HotspotsStatusBarFactory : StatusBarWidgetFactory {
    override fun getId(): String = ID
    override fun getDisplayName(): String = "Hotspots Veyra"
    override fun isAvailable(project: Project): Boolean = true
    override fun createWidget(project: Project): StatusBarWidget = HotspotsWidget(project)
    override fun canBeEnabledOn(statusBar: StatusBar): Boolean = true

    companion object {
        /**
         * Returned by getId, so the widget's identity follows this exact string.
         */
        const val ID = "VeyraHotspots.Widget"
    }
}
