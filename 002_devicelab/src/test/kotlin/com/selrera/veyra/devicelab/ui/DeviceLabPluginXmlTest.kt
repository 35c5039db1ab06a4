package com.selrera.veyra.devicelab.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Plugins

/** Device Lab's plugin.xml puts its actions in the Tools menu, where the panel's texts send users. */
class DeviceLabPluginXmlTest {
    @Test
    fun `plugin xml puts Show Device Lab and Set adb Path in the Tools menu`() {
        Plugins.load()
        val tools = Plugins.group("ToolsMenu").getChildren(null).map { it.templatePresentation.text }
        // DeviceLabPanel tells users to "choose adb with Set adb Path in Tools".
        assertEquals(listOf("Show Device Lab", "Set adb Path"), tools.filter { it in setOf("Show Device Lab", "Set adb Path") })
    }
}
