/*
 * Fills the Hotspots tool window with four tabs that cannot be closed: a MapPanel first, then
 * ListPanels for top files, coupling and knowledge. reveal brings the window forward on the map
 * and frames a path.
 */
package com.selrera.veyra.hotspots.ui

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory

/** The Map/Top/Coupling/Knowledge tabs. */
class HotspotsToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val factory = ContentFactory.getInstance()

        val mapPanel = MapPanel(project)
        factory.createContent(mapPanel, "Map", false).apply {
            isCloseable = false
            // Only the map content gets its panel as a disposer; the list tabs are added without
            // one.
            setDisposer(mapPanel)
            toolWindow.contentManager.addContent(this)
        }

        factory.createContent(ListPanel(project, ListKind.TOP), "Top Hotspots", false)
            .apply { isCloseable = false; toolWindow.contentManager.addContent(this) }

        factory.createContent(ListPanel(project, ListKind.COUPLING), "Changes Together", false)
            .apply { isCloseable = false; toolWindow.contentManager.addContent(this) }

        factory.createContent(ListPanel(project, ListKind.KNOWLEDGE), "Knowledge Risks", false)
            .apply { isCloseable = false; toolWindow.contentManager.addContent(this) }
    }

    companion object {
        /**
         * reveal looks the window up by this ID and quietly returns if none is found.
         */
        const val ID = "Hotspots"

        /** Opens the tool window on the Map tab and frames a file. */
        fun reveal(project: Project, path: String?) {
            val tw = ToolWindowManager.getInstance(project).getToolWindow(ID) ?: return
            tw.activate {
                // The first content is taken as the map because the Map tab is added first. The
                // panel's reveal runs only when path is non-null and the component is a MapPanel.
                val map = tw.contentManager.contents.firstOrNull() ?: return@activate
                tw.contentManager.setSelectedContent(map)
                if (path != null) {
                    (map.component as? MapPanel)?.reveal(path)
                }
            }
        }
    }
}
