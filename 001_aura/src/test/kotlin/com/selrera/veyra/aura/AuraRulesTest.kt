/*
 * Checks the rules behind awards by calling them directly, with the UTC zone passed in so day
 * boundaries do not depend on the machine. Covered are award's daily and per-key caps, streaks,
 * roast filtering, rank-ups and bounded history. The tests also cover active minutes and night,
 * commit message and debugger checks, the service's one-line event storage, and which reflog
 * messages count as new commits.
 */
package com.selrera.veyra.aura

import com.intellij.openapi.components.service
import com.selrera.veyra.aura.MoveId.*
import com.selrera.veyra.aura.git.AuraGitListener
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64

/** The rules the Aura jobs rest on. */
class AuraRulesTest {
    private val utc = ZoneId.of("UTC")
    private fun at(s: String) = LocalDateTime.parse(s).atZone(utc).toInstant().toEpochMilli()
    private val noon = at("2026-03-10T12:00")

    /**
     * Wraps award with a fixed context, file a.js and message wip, so texts such as the bad commit
     * one are predictable.
     */
    private fun give(s: AuraState, id: MoveId, t: Long = noon, roast: Boolean = true, key: String? = null) =
        award(s, id, t, mapOf("file" to "a.js", "msg" to "wip", "n" to 3), roast, key, utc)

    @Test
    fun `award caps each move per day and per key, and a new day starts again`() {
        var s = AuraState()
        // 25 clean saves in one day all count. The 26th gives nothing, and a day later the count
        // starts again.
        repeat(25) { s = give(s, CLEAN_SAVE).state }
        assertEquals(25, s.total)
        assertTrue(give(s, CLEAN_SAVE).events.isEmpty())
        assertEquals(1, give(s, CLEAN_SAVE, noon + 86_400_000).events.count { it.id == CLEAN_SAVE })

        // DEBUGGER_LEFT is capped per key: the same file again gives nothing, while another file
        // still costs 5.
        s = give(s, DEBUGGER_LEFT, key = "/a.js").state
        assertTrue(give(s, DEBUGGER_LEFT, key = "/a.js").events.isEmpty())
        assertEquals(listOf(-5), give(s, DEBUGGER_LEFT, key = "/b.js").events.map { it.aura })
        // Yesterday's counters are dropped.
        assertEquals(setOf("2026-03-11|CLEAN_SAVE"), give(s, CLEAN_SAVE, noon + 86_400_000).state.counts.keys)
    }

    @Test
    fun `award streaks on positive moves once a day, caps the bonus, resets after a gap`() {
        // Yesterday's state with a 3-day streak, so today's first positive move makes it 4.
        val y = AuraState(streak = 3, bestStreak = 3, lastDay = "2026-03-09")
        val r = give(y, COMMIT)
        assertEquals(listOf(STREAK, COMMIT), r.events.map { it.id })
        // The STREAK bonus is 20 at 4 days; at 13 days it is capped at 50.
        assertEquals(listOf(20, 20), r.events.map { it.aura })
        assertEquals("4-day streak", r.events[0].text)
        assertEquals(4, r.state.streak)
        assertEquals(listOf(COMMIT), give(r.state, COMMIT).events.map { it.id })          // once a day
        assertEquals(50, give(y.copy(streak = 12), COMMIT).events[0].aura)                 // capped
        assertEquals(3, give(y, BUILD_FAILED).state.streak)                                 // losses don't count
        // A gap of more than a day restarts the streak at 1 with no STREAK event, and keeps the
        // best of 3.
        val gap = give(y.copy(lastDay = "2026-03-01"), COMMIT)
        assertEquals(listOf(COMMIT), gap.events.map { it.id })
        assertEquals(1 to 3, gap.state.streak to gap.state.bestStreak)
        assertEquals("2026-03-10", gap.state.lastDay)
    }

    @Test
    fun `award with roast off drops the losses only`() {
        val s = AuraState(total = 7)
        // A dropped loss returns the very same state object.
        assertSame(s, give(s, BUILD_FAILED, roast = false).state)
        assertTrue(give(s, BUILD_FAILED).events.single().aura < 0)
        assertEquals(27, give(s, COMMIT, roast = false).state.total)
        assertEquals("Commit message “wip” is giving nothing", give(s, BAD_COMMIT_MESSAGE).events.single().text)
    }

    @Test
    fun `award reports a rank-up only when the rank climbs, and keeps history bounded`() {
        // 90 plus 20 crosses 100 into Side Character. At 100 the rank is already reached. From -10
        // the move climbs out of Negative Aura to NPC.
        assertEquals("Side Character", give(AuraState(total = 90), COMMIT).rankUp?.name)
        assertNull(give(AuraState(total = 100), COMMIT).rankUp)
        assertNull(give(AuraState(total = 100), BUILD_FAILED).rankUp)
        assertEquals("NPC", give(AuraState(total = -10), COMMIT).rankUp?.name)
        assertEquals("Negative Aura", rankFor(-1).rank.name)
        assertEquals(0.5, rankFor(200).progress)
        assertEquals(1.0, rankFor(20_000).progress)

        val old = List(MAX_EVENTS) { AuraEvent(it.toLong(), COMMIT, 1, "x", "") }
        // A full history: the new event pushes out the oldest. The day totals drop the older of
        // the two stored days, and today's entry gets 20.
        val r = give(AuraState(events = old, days = mapOf("2026-01-01" to 5, "2026-03-01" to 4)), COMMIT)
        assertEquals(MAX_EVENTS, r.state.events.size)
        assertEquals(COMMIT to noon, r.state.events.last().let { it.id to it.t })
        assertEquals(mapOf("2026-03-01" to 4, "2026-03-10" to 20), r.state.days)
    }

    @Test
    fun `activeMinute counts minutes per day and locks in every 25th, night is before 4`() {
        var s = AuraState()
        // Each call counts a minute, even at the same instant. The pair's second value marks
        // lock-ins, here on calls 25 and 50.
        val locked = (1..50).map { activeMinute(s, noon, utc).also { s = it.first }.second }
        assertEquals(listOf(25, 50), locked.withIndex().filter { it.value }.map { it.index + 1 })
        val next = activeMinute(s, noon + 86_400_000, utc).first
        assertEquals("2026-03-11" to 1, next.activeDay to next.activeMinutes)
        assertTrue(isNight(at("2026-03-10T03:59"), utc))
        assertFalse(isNight(at("2026-03-10T04:00"), utc))
    }

    @Test
    fun `judgeCommitMessage reads the first line`() {
        for (m in listOf("abc", "asdfff", "ok\nlonger body that is fine"))
            // Only the first line is judged, so a good body does not save a short subject.
            assertEquals(Verdict.BAD, judgeCommitMessage(m), m)
        for (m in listOf("feat(ui): add the aura page", "Move the service into one file now"))
            assertEquals(Verdict.GOOD, judgeCommitMessage(m), m)
        assertEquals(Verdict.OK, judgeCommitMessage("fix: typo"))
    }

    @Test
    fun `hasDebugger finds a debugger statement on its own line`() {
        assertTrue(hasDebugger("let a = 1\n  debugger;\n"))
        assertTrue(hasDebugger("debugger"))
        for (t in listOf("// debugger", "debuggerX;"))
            assertFalse(hasDebugger(t), t)
    }

    @Test
    fun `events are stored one per line with Base64 text and bad lines are dropped`() {
        val aura = service<AuraService>()
        // The shared service's state is kept and put back in finally, as is the real clock.
        val keep = aura.state
        try {
            aura.loadState(AuraService.Stored())
            aura.now = { noon }
            aura.give(BAD_COMMIT_MESSAGE, mapOf("msg" to "a\tb\nc ✨"))
            val line = aura.state.events.single()
            val p = line.split('\t')
            // Fields are tab-separated: time, id, aura, then the text in Base64, so tabs and
            // newlines in a message cannot break the line.
            assertEquals(listOf("$noon", "BAD_COMMIT_MESSAGE", "-5"), p.take(3))
            assertEquals("Commit message “a\tb\nc ✨” is giving nothing", String(Base64.getDecoder().decode(p[3])))
            aura.loadState(AuraService.Stored().apply {
                // After the good line come lines with missing text, an unknown id, invalid Base64,
                // a non-numeric time and a non-numeric aura. Each of these is dropped on load.
                events = mutableListOf(line, "1\tCOMMIT\t20", "1\tNOPE\t20\tYQ==", "1\tCOMMIT\t20\t%%", "x\tCOMMIT\t20\tYQ==", "1\tCOMMIT\ty\tYQ==")
            })
            // The surviving event also gets its emoji back on load.
            assertEquals(listOf(AuraEvent(noon, BAD_COMMIT_MESSAGE, -5, "Commit message “a\tb\nc ✨” is giving nothing", "💀")), aura.getAura().events)
        } finally {
            aura.loadState(keep)
            aura.now = { System.currentTimeMillis() }
        }
    }

    @Test
    fun `isNewCommit takes plain and initial commits, not amends or other moves`() {
        assertTrue(AuraGitListener.isNewCommit("commit: add page"))
        assertTrue(AuraGitListener.isNewCommit("commit (initial): start"))
        // Amends are reflog commits too, but they are excluded.
        assertFalse(AuraGitListener.isNewCommit("commit (amend): add page"))
    }
}
