package com.selrera.veyra.devicelab.ui

import com.intellij.openapi.actionSystem.ActionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Plugins

/** Device Lab's plugin.xml, loaded as the IDE loads it: every class it names loads, and what the code looks up is there. */
class DeviceLabPluginXmlTest {
    @Test
    fun `plugin xml registers the tool window and the Tools actions the code and its texts name`() {
        Plugins.load()
        assertTrue(Plugins.FILES.any { "devicelab" in it.path }, "Device Lab's plugin.xml is on the class path")
        assertTrue(Plugins.TOOL_WINDOWS[TOOL_WINDOW_ID] is DeviceLabToolWindowFactory)
        val am = ActionManager.getInstance()
        assertTrue(am.getAction("VeyraDeviceLab.Show") is ShowDeviceLabAction)
        assertTrue(am.getAction("VeyraDeviceLab.ChooseAdb") is ChooseAdbAction)
        val tools = Plugins.group("ToolsMenu").getChildren(null).map { it.templatePresentation.text }
        // DeviceLabPanel tells users to "choose adb with Set adb Path in Tools".
        assertEquals(listOf("Show Device Lab", "Set adb Path"), tools.filter { it in setOf("Show Device Lab", "Set adb Path") })
    }
}
