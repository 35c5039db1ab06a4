/*
 * Loads the plugin descriptor through Plugins and checks that the Tools menu, the project view
 * popup and the editor popup each hold the three file actions with their expected menu texts. Only
 * children whose class is one of those actions are compared, so other entries in the groups do not
 * affect the result.
 */
package com.selrera.veyra.hotspots

import com.selrera.veyra.hotspots.ui.ExplainAction
import com.selrera.veyra.hotspots.ui.OpenTogetherAction
import com.selrera.veyra.hotspots.ui.ShowMapAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Plugins

class PluginXmlTest {
    @Test
    fun `plugin xml puts the file actions in the Tools and right-click menus`() {
        Plugins.load()
        val fileActions = mapOf(ExplainAction::class to "Explain Hotspot", OpenTogetherAction::class to "Open Files That Change Together",
            ShowMapAction::class to "Show Hotspots Map")
        for (menu in listOf("ToolsMenu", "ProjectViewPopupMenu", "EditorPopupMenu")) {
            val found = Plugins.group(menu).getChildren(null).filter { it::class in fileActions }
            assertEquals(fileActions, found.associate { it::class to it.templatePresentation.text }, menu)
        }
    }
}
