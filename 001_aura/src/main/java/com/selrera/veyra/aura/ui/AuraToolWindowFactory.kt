/*
 * Fills the Aura tool window for each project with a JCEF browser panel when the runtime supports
 * one, or otherwise with an HTML label. That label is rebuilt from the service on every
 * AuraListener event. Both panels are owned by the tool window's disposable, so they are torn down
 * with it. The companion keeps a project-to-browser map, filled through register. reveal uses that
 * map to activate the window and optionally ask that project's browser for a card.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraService
import com.selrera.veyra.aura.AuraListener
import com.selrera.veyra.aura.fmt
import com.selrera.veyra.aura.liveStreak
import com.selrera.veyra.aura.rankFor
import com.selrera.veyra.aura.signed
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBLabel
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.jcef.JBCefApp
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * The Aura tool window, and the registry of its open browser panels, so [reveal] can find
 * one for a project. The panel is the webview in [AuraBrowser] where JCEF is supported,
 * and a plain label panel otherwise.
 */
internal class AuraToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val component = if (JBCefApp.isSupported()) {
            // The browser receives the tool window's disposable, so its lifetime ends with the
            // window.
            AuraBrowser(project, toolWindow.disposable).component
        } else {
            fallback(project, toolWindow.disposable)
        }
        toolWindow.contentManager.addContent(
            ContentFactory.getInstance().createContent(component, "", false),
        )
    }

    /**
     * The no-webview panel: a label with the aura summary and recent events, plus a
     * copy-caption button. Refreshes on [AuraListener].
     */
    private fun fallback(project: Project, parent: Disposable): JComponent {
        val body = JBLabel().apply {
            border = JBUI.Borders.empty(16)
            verticalAlignment = SwingConstants.TOP
        }
        // The connection is bound to parent, so the subscription ends when the tool window is
        // disposed. Each refresh is posted with invokeLater, so the label is changed on the event
        // dispatch thread whichever thread publishes.
        ApplicationManager.getApplication().messageBus
            .connect(parent)
            .subscribe(AuraListener.TOPIC, AuraListener { ApplicationManager.getApplication().invokeLater { refresh(body) } })
        // This first fill runs without waiting for an event, so the label is never blank when it
        // is first shown.
        refresh(body)

        return JPanel(BorderLayout()).apply {
            add(body, BorderLayout.CENTER)
            add(JButton("Copy Aura Caption").apply { addActionListener { AuraService.getInstance().copyCaption() } }, BorderLayout.SOUTH)
        }
    }

    private fun refresh(body: JBLabel) {
        val a = AuraService.getInstance().getAura()
        val (rank, next) = rankFor(a.total)
        // Newest first: with 20 events, this shows the 20th down to the 6th.
        val events = a.events.takeLast(15).reversed()
            .joinToString("<br>") { "${signed(it.aura)} · ${it.text}" }
        // At the top rank next is null and the line is dropped. Otherwise it shows the remaining
        // gap; for example, min 500 and total 320 give 180, which is then formatted with fmt.
        val nextLine = next?.let { "<p>${fmt(it.min - a.total)} aura to ${it.name}</p>" }.orEmpty()
        body.text =
            "<html>" +
            "<h1>${fmt(a.total)} aura</h1>" +
            "<h2>${rank.name}</h2>" +
            "<p>${rank.vibe}</p>" + nextLine +
            "<p>Streak: ${liveStreak(a, AuraService.getInstance().now())} days</p><br>" +
            events +
            "</html>"
    }

    companion object {
        // Open browser panels, one per project.
        private val browsers = HashMap<Project, AuraBrowser>()

        /**
         * Bring the Aura tool window forward for [project]. With [card], also ask the
         * project's browser panel to make the aura card.
         */
        fun reveal(project: Project, card: Boolean = false) {
            // Does nothing when the project has no Aura tool window.
            val tw = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW) ?: return
            // The card request runs in the activation callback. If no browser is registered for
            // the project, as when the label fallback is in use, the user gets a notification
            // instead.
            tw.activate(active@{
                if (!card) return@active
                val browser = browsers[project]
                if (browser != null) {
                    browser.makeCard()
                } else {
                    notify(project, "Open the Aura tool window to make your aura card.")
                }
            })
        }

        /** Records [browser] for [project]; null removes the entry. */
        internal fun register(project: Project, browser: AuraBrowser?) {
            if (browser == null) browsers.remove(project) else browsers[project] = browser
        }

        /**
         * Returns null when no browser is registered for the project.
         */
        fun browser(project: Project): AuraBrowser? = browsers[project]
    }
}
