package com.selrera.veyra.ports.ui

import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import standin.Plugins

/** Ports' plugin.xml loads as the IDE loads it and registers every id the code looks up. */
class PluginXmlTest {

    @Test
    fun `plugin xml registers the classes and ids Ports uses`() {
        Plugins.load()
        val am = ActionManager.getInstance()
        fun children(id: String) = (am.getAction(id) as ActionGroup).getChildren(ActionManager.event(am.getAction(id), null, "test", null))
            .map { it::class.java }

        assertEquals(PortsToolWindowFactory::class.java, Plugins.TOOL_WINDOWS[TOOL_WINDOW_ID]?.javaClass)
        assertEquals(1, Plugins.WIDGET_FACTORIES.count { it is PortsStatusBarWidgetFactory })
        assertEquals(1, Plugins.STARTUP_ACTIVITIES.count { it is PortsStartupActivity })
        assertNotNull(NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP))
        assertEquals(
            listOf(RefreshAction::class.java, FreePortAction::class.java, ToggleSystemAction::class.java,
                ToggleNotifyAction::class.java, ShowHiddenPortsAction::class.java),
            children("VeyraPorts.Toolbar"),
        )
        assertEquals(
            listOf(OpenInBrowserAction::class.java, CopyAddressAction::class.java, RevealFolderAction::class.java,
                StopAction::class.java, HidePortAction::class.java),
            children("VeyraPorts.Context"),
        )
        assertEquals(1, children("ToolsMenu").count { it == ShowPortsAction::class.java })
    }
}
