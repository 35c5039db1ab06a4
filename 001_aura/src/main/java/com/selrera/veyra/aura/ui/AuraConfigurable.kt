/*
 * Builds the settings page, whose controls read and write the service's settings object directly
 * through getter and setter lambdas. Edits reach that object only when the page is applied. After
 * that, apply tells the service the settings changed.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraService
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

/**
 * Settings page, built with the platform's Kotlin UI DSL. Every control reads and writes
 * [AuraService.Stored]; on apply the service is also told that the settings changed.
 */
class AuraConfigurable : BoundConfigurable("Aura Veyra") {

    /**
     * A getter rather than a stored value, so each binding looks up the service again and never
     * holds an old settings reference.
     */
    private val s get() = AuraService.getInstance().settings

    /**
     * Stored keys, in the order the combo box lists them. The labels map only changes what is
     * displayed.
     */
    private val notificationChoices = listOf("rankUps", "all", "off")
    private val notificationLabels = mapOf(
        "rankUps" to "When I rank up",
        "all" to "Rank ups and every move worth 10+ aura",
        "off" to "Never (status bar only)",
    )

    override fun createPanel(): DialogPanel = panel {
        row {
            checkBox("Earn aura while I code").bindSelected({ s.enabled }, { s.enabled = it })
        }
        row {
            checkBox("Roast mode: lose a little aura for \"wip\" commit messages, failing tests and builds, and leftover debugger statements")
                .bindSelected({ s.roast }, { s.roast = it })
        }
        row {
            checkBox("Show my aura in the status bar").bindSelected({ s.statusBar }, { s.statusBar = it })
        }
        row("Notifications:") {
            comboBox(
                notificationChoices,
                SimpleListCellRenderer.create("") { notificationLabels[it] ?: it },
            ).bindItem({ s.notifications }, { s.notifications = it ?: "rankUps" })
        }
        row {
            comment("Everything stays on your computer: Aura only counts what the IDE already sees, and stores it with your IDE settings.")
        }
    }

    override fun apply() {
        // The order matters: super.apply writes the bound values into the settings first, so
        // changed() sees the new values rather than the old ones.
        super.apply()
        AuraService.getInstance().changed()
    }
}
