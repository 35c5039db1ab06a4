package com.selrera.veyra.aura

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import standin.Plugins

/** Aura's plugin.xml puts its actions in the Tools menu. */
class AuraPluginXmlTest {
    @Test
    fun `plugin xml puts the Aura actions in the Tools menu`() {
        Plugins.load()
        assertTrue(Plugins.group("ToolsMenu").getChildren(null).map { it.templateText }
            .containsAll(listOf("Show Aura", "Copy Aura Caption", "Reset My Aura…")))
    }
}
