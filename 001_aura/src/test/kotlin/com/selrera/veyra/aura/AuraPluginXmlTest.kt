package com.selrera.veyra.aura

import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.wm.ToolWindowManager
import com.selrera.veyra.aura.git.AuraGitListener
import com.selrera.veyra.aura.ui.AuraConfigurable
import com.selrera.veyra.aura.ui.TOOL_WINDOW
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import standin.Plugins
import standin.Projects
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

/** Aura's plugin.xml, loaded as the stand-in IDE loads it. */
class AuraPluginXmlTest {
    @Test
    fun `plugin xml names classes that exist and registers every id the code looks up`(@TempDir dir: Path) {
        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(AuraService::class.java.getResourceAsStream("/META-INF/plugin.xml")).getElementsByTagName("*")
        val named = (0 until xml.length).map { xml.item(it) as Element }
            .flatMap { e -> listOf("class", "implementation", "factoryClass", "instance", "topic").map(e::getAttribute) }
            .filter { it.isNotEmpty() }
        named.forEach { Class.forName(it) }

        Plugins.load()
        assertNotNull(NotificationGroupManager.getInstance().getNotificationGroup(AuraService.GROUP))
        assertEquals(AuraConfigurable::class.java, Plugins.CONFIGURABLES.single { it.displayName == "Aura Veyra" }.type)
        assertTrue(Plugins.STARTUP_ACTIVITIES.any { it is AuraStartup })
        assertEquals(setOf(AuraBuildListener::class.java, AuraTestListener::class.java, AuraProblemListener::class.java, AuraGitListener::class.java),
            Plugins.PROJECT_LISTENERS.map { it.type }.toSet())
        assertTrue(Plugins.PROJECT_LISTENERS.all { it.topic.listenerClass.isAssignableFrom(it.type) })
        assertTrue(Plugins.group("ToolsMenu").getChildren(null).map { it.templateText }
            .containsAll(listOf("Show Aura", "Copy Aura Caption", "Reset My Aura…")))
        val p = Projects.open(dir.toFile())
        try {
            assertNotNull(ToolWindowManager.getInstance(p).getToolWindow(TOOL_WINDOW))
            assertNotNull(Plugins.WIDGET_FACTORIES.singleOrNull { it.id == "AuraVeyra.Widget" })
        } finally {
            Projects.close(p)
        }
    }
}
