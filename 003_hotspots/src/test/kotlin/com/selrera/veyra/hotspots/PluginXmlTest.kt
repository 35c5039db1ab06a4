package com.selrera.veyra.hotspots

import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.selrera.veyra.hotspots.ui.ChangePeriodAction
import com.selrera.veyra.hotspots.ui.CopyReportAction
import com.selrera.veyra.hotspots.ui.ExplainAction
import com.selrera.veyra.hotspots.ui.HotspotsProjectViewDecorator
import com.selrera.veyra.hotspots.ui.HotspotsStartup
import com.selrera.veyra.hotspots.ui.HotspotsStatusBarFactory
import com.selrera.veyra.hotspots.ui.HotspotsToolWindowFactory
import com.selrera.veyra.hotspots.ui.OpenTogetherAction
import com.selrera.veyra.hotspots.ui.ShowMapAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.w3c.dom.Element
import standin.Plugins
import javax.xml.parsers.DocumentBuilderFactory

class PluginXmlTest {
    @Test
    fun `plugin xml names loadable classes and every id the code looks up`() {
        val xml = HotspotsService::class.java.getResource("/META-INF/plugin.xml")!!
        val doc = xml.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val all = doc.getElementsByTagName("*").let { l -> (0 until l.length).map { l.item(it) as Element } }
        for (e in all) for (attr in listOf("class", "implementation", "factoryClass", "instance"))
            if (e.hasAttribute(attr)) Class.forName(e.getAttribute(attr))
        assertNotNull(HotspotsService::class.java.getResource("/icons/flame.svg"))

        Plugins.load()
        assertTrue(Plugins.FILES.any { it.toString() == xml.toString() })
        assertTrue(Plugins.TOOL_WINDOWS[HotspotsToolWindowFactory.ID] is HotspotsToolWindowFactory)
        val widget = Plugins.WIDGET_FACTORIES.single { it is HotspotsStatusBarFactory }
        assertEquals(HotspotsStatusBarFactory.ID, widget.id)
        assertTrue(Plugins.STARTUP_ACTIVITIES.any { it is HotspotsStartup })
        assertTrue(Plugins.DECORATORS.any { it is HotspotsProjectViewDecorator })
        val page = Plugins.CONFIGURABLES.single { it.type() == HotspotsConfigurable::class.java }
        assertEquals("Hotspots Veyra" to true, page.displayName() to page.projectLevel())
        assertNotNull(NotificationGroupManager.getInstance().getNotificationGroup("Hotspots Veyra"))

        val toolbar = ActionManager.getInstance().getAction("VeyraHotspots.Toolbar") as DefaultActionGroup
        assertEquals(listOf(ChangePeriodAction::class, CopyReportAction::class), toolbar.getChildren(null).map { it::class })
        assertEquals(listOf("Change Period", "Copy Hotspots Report"), toolbar.getChildren(null).map { it.templatePresentation.text })
        val fileActions = mapOf(ExplainAction::class to "Explain Hotspot", OpenTogetherAction::class to "Open Files That Change Together",
            ShowMapAction::class to "Show Hotspots Map")
        for (menu in listOf("ToolsMenu", "ProjectViewPopupMenu", "EditorPopupMenu")) {
            val found = Plugins.group(menu).getChildren(null).filter { it::class in fileActions }
            assertEquals(fileActions, found.associate { it::class to it.templatePresentation.text }, menu)
        }
    }
}
