/*
 * Shows aura in the status bar as a clickable label. Its text comes from text(), and its tooltip
 * shows rank progress and today's change. install subscribes to AuraListener for the widget's
 * lifetime and starts a one-second timer, and both of them call update. dispose stops the timer.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraListener
import com.selrera.veyra.aura.AuraService
import com.selrera.veyra.aura.dayKey
import com.selrera.veyra.aura.fmt
import com.selrera.veyra.aura.liveStreak
import com.selrera.veyra.aura.rankFor
import com.selrera.veyra.aura.signed
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.Timer

/** Aura in the status bar: the total and streak, or the latest flash while it lasts. */
internal class AuraWidget(private val project: Project) : CustomStatusBarWidget {
    private val label = JBLabel(SPARKLE).apply {
        border = JBUI.Borders.empty(0, 6)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            // A click only reveals the tool window; it never asks for a card.
            override fun mouseClicked(e: MouseEvent) = AuraToolWindowFactory.reveal(project)
        })
    }
    // Repaint every second so a flash disappears once it expires; events also trigger a repaint.
    private val timer = Timer(1000) { update() }

    override fun ID() = "AuraVeyra.Widget"
    override fun getComponent() = label

    override fun install(statusBar: StatusBar) {
        // connect(this) ends the subscription when the widget is disposed. Updates are posted to
        // the event dispatch thread.
        ApplicationManager.getApplication().messageBus
            .connect(this)
            .subscribe(AuraListener.TOPIC, AuraListener { ApplicationManager.getApplication().invokeLater(::update) })
        timer.start()
        update()
    }

    override fun dispose() { timer.stop() }

    private fun update() {
        val service = AuraService.getInstance()
        val s = service.getAura()
        // progress is a fraction shown as a percentage: 0.42 shows 42%, and toInt truncates, so
        // 0.999 shows 99%.
        val (rank, next, progress) = rankFor(s.total)
        label.text = text()
        label.toolTipText = "<html><b>${rank.name}</b> · ${fmt(s.total)} aura<br>${rank.vibe}<br><br>" +
            (next?.let { "${(progress * 100).toInt()}% of the way to <b>${it.name}</b> (${fmt(it.min)})" } ?: "Max rank. Respect.") +
            "<br>Today: <b>${signed(s.days[dayKey(service.now())] ?: 0)}</b><br><br>Click to open your aura.</html>"
    }

    fun text(): String {
        val service = AuraService.getInstance()
        // flash is a text and expiry pair. It is shown only while the expiry is later than now; an
        // expired flash falls through to the total.
        service.flash?.takeIf { it.second > service.now() }?.let { (text, _) ->
            return if (text.length > 60) text.take(59) + "…" else text
        }
        val s = service.getAura()
        val streak = liveStreak(s, service.now())
        // The streak suffix appears only from 2 days up; a 1-day streak shows just the total.
        return "${fmt(s.total)} aura" + if (streak >= 2) " · $streak-day streak" else ""
    }
}
