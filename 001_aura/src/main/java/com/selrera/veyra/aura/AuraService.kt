/*
 * Tracks aura points for IDE activity in an application-wide service whose state is saved to
 * aura-veyra.xml. Editor, save, commit, test, build and problem hooks each map to a MoveId and go
 * through give. give takes an immutable AuraState snapshot from getAura, passes it to award with
 * the current time, writes the result back through setAura, then sets the flash text, publishes a
 * change and may notify. The @Synchronized methods share one monitor, so these read-modify-write
 * cycles run one at a time. The file also provides js(), which wraps any string as a double-quoted
 * script literal.
 */
package com.selrera.veyra.aura

import com.selrera.veyra.aura.MoveId.*
import com.selrera.veyra.aura.ui.AuraToolWindowFactory
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.datatransfer.StringSelection
import java.nio.file.Path
import java.util.Base64
import kotlin.math.abs

/**
 * Application level, so every open project feeds one shared total.
 */
@Service(Service.Level.APP)
@State(name = "AuraVeyra", storages = [Storage("aura-veyra.xml")])
class AuraService : PersistentStateComponent<AuraService.Stored>, Disposable {

    /** Persisted settings and aura state. */
    class Stored {
        var enabled = true
        var roast = true
        /**
         * give notifies per event only when this is "all", and rankUp returns early only on "off",
         * so "rankUps" shows rank-ups alone.
         */
        var notifications = "rankUps" // off | rankUps | all
        var statusBar = true

        var total = 0
        var streak = 0
        var bestStreak = 0
        var lastDay = ""
        var activeDay = ""
        var activeMinutes = 0
        /**
         * Keyed by dayKey strings; snapshotJson reads today's entry as days[dayKey(now)].
         */
        var days: Map<String, Int> = HashMap()
        var counts: Map<String, Int> = HashMap()
        /**
         * Each entry is one line in the format produced by encode.
         */
        var events: MutableList<String> = ArrayList()
    }

    private var stored = Stored()

    override fun getState(): Stored = stored

    /**
     * The platform replaces the whole object, so settings must be read again after a load rather
     * than cached.
     */
    override fun loadState(state: Stored) {
        stored = state
    }

    val settings get() = stored

    /** Reconstruct pure-data state from the persisted form. */
    fun getAura(): AuraState = AuraState(
        total = stored.total,
        days = stored.days.toMap(),
        streak = stored.streak,
        bestStreak = stored.bestStreak,
        lastDay = stored.lastDay,
        counts = stored.counts.toMap(),
        events = stored.events.mapNotNull(::decode),
        activeDay = stored.activeDay,
        activeMinutes = stored.activeMinutes,
    )

    /**
     * Only aura fields are written, so the enabled, roast, notifications and statusBar settings
     * survive reset; the maps are copied into new HashMaps so Stored never shares them with the
     * AuraState.
     */
    private fun setAura(s: AuraState) {
        stored.total = s.total
        stored.streak = s.streak
        stored.bestStreak = s.bestStreak
        stored.lastDay = s.lastDay
        stored.activeDay = s.activeDay
        stored.activeMinutes = s.activeMinutes
        stored.days = HashMap(s.days)
        stored.counts = HashMap(s.counts)
        stored.events = s.events.map(::encode).toMutableList()
    }

    // Transient, never persisted
    var now: () -> Long = { System.currentTimeMillis() }
    /**
     * For example, problems first seen at 1000 ms and gone at 12000 ms have lasted 11000 ms, which
     * is at least 10000, so CLEARED_ERRORS is awarded.
     */
    var errorAgeMs = 10_000L
    var cardTarget: Path? = null
    /**
     * Volatile because it is set inside synchronized give but may be read from other threads
     * without the lock; its expiry is now() plus 3500 ms.
     */
    @Volatile var flash: Pair<String, Long>? = null // text to show briefly, with its expiry time
        private set
    /**
     * Starts at -1 so the first edit always counts as a new minute.
     */
    private var lastMinute = -1L
    /**
     * Maps a file path to the time its problems were first reported.
     */
    private val errorsSince = HashMap<String, Long>()

    init {
        val listener = object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Documents without a backing file return null and are ignored.
                val vf = FileDocumentManager.getInstance().getFile(event.document) ?: return
                if (vf.isInLocalFileSystem) onEdit() // only edits to local files count
            }
        }
        // Registered with this service as parent disposable, so the listener is removed when the
        // service is disposed.
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(listener, this)
    }

    // Synchronized: these mutate the shared `AuraState` (read-modify-
    // write) and may be invoked from several threads. Without the
    // lock two threads race on the aura state and lose points.
    @Synchronized
    fun give(id: MoveId, vars: Map<String, Any> = emptyMap(), key: String? = null): List<AuraEvent> {
        if (!stored.enabled) return emptyList()
        // key is passed straight through to award along with the roast setting.
        val r = award(getAura(), id, now(), vars, roast = stored.roast, key = key)
        // Returning here skips setAura, the flash and the change event.
        if (r.events.isEmpty()) return emptyList() // nothing was awarded
        setAura(r.state)
        // For example, events worth +5 and +10 flash as "+15 aura" followed by the text of the
        // last event.
        val total = r.events.sumOf { it.aura }
        flash = "${signed(total)} aura · ${r.events.last().text}" to now() + 3500
        changed()
        if (stored.notifications == "all") {
            // Only events with a magnitude of at least 10 notify, so -10 shows but +9 does not.
            r.events.filter { abs(it.aura) >= 10 }
                .forEach { notify("${signed(it.aura)} aura · ${it.text}") }
        }
        r.rankUp?.let(::rankUp)
        return r.events
    }

    @Synchronized
    fun onEdit() {
        if (!stored.enabled) return
        // Integer division buckets time by minute, so edits at 120000 ms and 179999 ms both fall
        // in minute 2 and the second returns at the next check.
        val m = now() / 60_000
        if (m == lastMinute) return
        lastMinute = m
        // The state from activeMinute is saved even when locked is false.
        val (s, locked) = activeMinute(getAura(), now())
        setAura(s)
        // give is entered while holding the same monitor, and JVM monitors are reentrant, so this
        // nested call does not block.
        if (locked) give(LOCKED_IN)
        if (isNight(now())) give(NIGHT_OWL)
    }

    @Synchronized
    fun problemsAppeared(path: String) { errorsSince.putIfAbsent(path, now()) }

    @Synchronized
    fun problemsDisappeared(path: String, name: String, open: Boolean) {
        // Without a recorded start there is nothing to award.
        val since = errorsSince.remove(path) ?: return
        if (open && now() - since >= errorAgeMs) give(CLEARED_ERRORS, mapOf("file" to name))
    }

    fun onSave(path: String, name: String, extension: String?, text: String, before: Int?, hasErrors: Boolean) {
        // lines() also counts a trailing empty line, so text ending in a newline counts one more
        // line.
        val lines = text.lines().size
        // For example, before = 120 and 60 lines now awards 60 deleted lines, while a drop of 49
        // awards nothing.
        if (before != null && before - lines >= 50) give(DELETED_LINES, mapOf("n" to before - lines, "file" to name))
        val ext = extension?.lowercase()
        // The extension is lowercased so "TS" matches; when a debugger statement is found,
        // CLEAN_SAVE is not given even if the file has no errors.
        if (ext in setOf("js", "jsx", "ts", "tsx", "mjs", "cjs", "vue", "svelte") && hasDebugger(text)) {
            give(DEBUGGER_LEFT, mapOf("file" to name), key = path)
        } else if (!hasErrors) {
            give(CLEAN_SAVE)
        }
    }

    fun onCommit(message: String) {
        // COMMIT is always given, then at most one verdict move.
        give(COMMIT)
        when (judgeCommitMessage(message)) {
            Verdict.GOOD -> give(GOOD_COMMIT_MESSAGE)
            // The message is trimmed, its first line is taken, and that line is cut to 30
            // characters.
            Verdict.BAD -> give(BAD_COMMIT_MESSAGE, mapOf("msg" to message.trim().lineSequence().first().take(30)))
            Verdict.OK -> Unit
        }
    }

    fun onTests(passed: Boolean) { give(if (passed) TESTS_PASSED else TESTS_FAILED) }
    fun onBuild(passed: Boolean) { give(if (passed) BUILD_PASSED else BUILD_FAILED) }

    @Synchronized
    fun reset() {
        setAura(AuraState())
        flash = null
        changed()
    }

    fun changed() {
        // syncPublisher calls subscribers on the calling thread before returning.
        ApplicationManager.getApplication().messageBus.syncPublisher(AuraListener.TOPIC).auraChanged()
    }

    fun caption(): String = caption(getAura(), now())

    fun copyCaption() = CopyPasteManager.getInstance().setContents(StringSelection(caption()))

    /** Full state as JSON for the toolwindow. */
    fun snapshotJson(): String {
        val s = getAura()
        val now = now()
        val (rank, next, progress) = rankFor(s.total)
        val week = lastWeek(s, now).joinToString(",") {
            """{"key":${js(it.key)},"day":${js(it.day)},"aura":${it.aura}}"""
        }
        val top = topMoves(s, now).joinToString(",") {
            """{"emoji":${js(it.emoji)},"label":${js(it.label)},"aura":${it.aura},"times":${it.times}}"""
        }
        // Holds the newest 40 events, newest first; string values are passed through js.
        val recent = s.events.takeLast(40).reversed().joinToString(",") {
            """{"t":${it.t},"id":${js(it.id.name)},"aura":${it.aura},"text":${js(it.text)},"emoji":${js(it.emoji)},"ago":${js(ago(it.t, now))}}"""
        }
        val ranks = RANKS.joinToString(",") { rankJson(it) }
        // today falls back to 0 when the current day has no entry.
        return """{"total":${s.total},"totalText":${js(fmt(s.total))},"rank":${rankJson(rank)},"next":${if (next != null) rankJson(next) else "null"},"progress":$progress,"ranks":[$ranks],"streak":${liveStreak(s, now)},"bestStreak":${s.bestStreak},"today":${s.days[dayKey(now)] ?: 0},"week":[$week],"top":[$top],"events":[$recent],"caption":${js(caption(s, now))},"roast":${stored.roast}}"""
    }

    /**
     * A rank whose min is Int.MIN_VALUE is written as -1.
     */
    private fun rankJson(r: Rank) =
        """{"name":${js(r.name)},"emoji":${js(r.emoji)},"min":${if (r.min == Int.MIN_VALUE) -1 else r.min},"vibe":${js(r.vibe)}}"""

    private fun rankUp(rank: Rank) {
        if (stored.notifications == "off") return
        val n = NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
            .createNotification("Rank up: ${rank.name}", "${rank.vibe} You have ${fmt(getAura().total)} aura.", NotificationType.INFORMATION)
        // The project is looked up when the action is clicked, and nothing happens if none is
        // open.
        n.addAction(NotificationAction.createSimpleExpiring("Share Aura Card") {
            activeProject()?.let { AuraToolWindowFactory.reveal(it, card = true) }
        })
        n.addAction(NotificationAction.createSimpleExpiring("Open Aura") {
            activeProject()?.let { AuraToolWindowFactory.reveal(it) }
        })
        n.notify(activeProject())
    }

    private fun notify(text: String) {
        NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
            .createNotification(text, NotificationType.INFORMATION).notify(activeProject())
    }

    override fun dispose() {}

    companion object {
        const val GROUP = "Aura Veyra"

        fun getInstance(): AuraService = service<AuraService>()

        /**
         * Returns the first open project that is not disposed, or null when there is none.
         */
        fun activeProject(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed }

        // One event per line: `t\tid.name\taura\ttextB64`
        //   - t:       Long epoch ms (decimal)
        //   - id.name: MoveId enum constant name
        //   - aura:    Int signed aura points
        //   - textB64: Base64 (java.util.Base64) of UTF-8 text
        // The emoji is derived from MoveId on decode via the MOVES table.
        private fun encode(e: AuraEvent): String =
            listOf(e.t.toString(), e.id.name, e.aura.toString(),
                   Base64.getEncoder().encodeToString(e.text.toByteArray(Charsets.UTF_8)))
                .joinToString("\t")

        /**
         * Returns null for a line with fewer than four fields, an unknown id, bad Base64 or
         * non-numeric numbers, so getAura drops that line; MOVES.getValue throws if the id has no
         * entry.
         */
        private fun decode(line: String): AuraEvent? {
            // The standard Base64 alphabet has no tab, so encoded text can never add extra fields
            // to the split.
            val p = line.split('\t')
            if (p.size < 4) return null
            val id = runCatching { MoveId.valueOf(p[1]) }.getOrNull() ?: return null
            val text = runCatching { String(Base64.getDecoder().decode(p[3]), Charsets.UTF_8) }.getOrNull() ?: return null
            return AuraEvent(
                t = p[0].toLongOrNull() ?: return null,
                id = id,
                aura = p[2].toIntOrNull() ?: return null,
                text = text,
                emoji = MOVES.getValue(id).emoji,
            )
        }
    }
}

/** Quotes and escapes a string as a JavaScript string literal. */
fun js(s: String): String = buildString {
    append('"')
    for (c in s) {
        when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            // Stops text such as </script> from closing an enclosing HTML script element.
            c == '<' -> append("\\u003c")
            c.code < 0x20 || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
    append('"')
}
