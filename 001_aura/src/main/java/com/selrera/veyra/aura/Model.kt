/*
 * Scores coding activity as an "aura" total. award applies one move from MOVES to an immutable
 * AuraState and returns a new state: it enforces per-day caps through date-prefixed counters,
 * extends the daily streak, updates per-day totals and trims history. rankFor places a total on
 * the RANKS ladder, and award compares ranks before and after the move to report a rank-up.
 * activeMinute keeps a separate per-day minute clock, while judgeCommitMessage and hasDebugger
 * classify text. The remaining functions build UI views from a state and a current timestamp,
 * resolving dates in the given zone.
 */
package com.selrera.veyra.aura

import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Upper bound on the event list that award keeps; older events are dropped first.
 */
const val MAX_EVENTS = 200
private const val DAY_MS = 86_400_000L

// ── Constants ──

private val BAD_MESSAGES = Regex(
    "^(wip|fix|fixes|fixed|update|updates|changes|change|stuff|asdf+|test|tests|commit|minor|idk|temp|tmp|misc|done|final|ok|oops|lol|\\.+|-+|x+|a+|aaa+|f+)$",
    RegexOption.IGNORE_CASE,
)
// Conventional commits with a real descriptor
private val CONVENTIONAL = Regex(
    "^(feat|fix|docs|refactor|perf|test|tests|chore|build|ci|style|revert)(\\([^)]+\\))?!?: \\S.{5,}",
    RegexOption.IGNORE_CASE,
)

/**
 * Each entry holds the aura delta, an emoji, a text template whose {name} slots fill replaces, and
 * a per-day cap. Entries flagged true are the roasts that award skips when called with roast
 * false. STREAK has 0 aura because award computes its amount itself.
 */
val MOVES: Map<MoveId, Move> = mapOf(
    MoveId.CLEARED_ERRORS to Move(15, "🧹", "Cleared every error in {file}", 20),
    MoveId.CLEAN_SAVE to Move(1, "💾", "Clean save, zero errors", 25),
    MoveId.COMMIT to Move(20, "📦", "Shipped a commit", 15),
    MoveId.GOOD_COMMIT_MESSAGE to Move(5, "✍️", "That commit message ate", 15),
    MoveId.BAD_COMMIT_MESSAGE to Move(-5, "💀", "Commit message “{msg}” is giving nothing", 10, true),
    MoveId.TESTS_PASSED to Move(20, "✅", "Tests passed. W.", 10),
    MoveId.TESTS_FAILED to Move(-5, "🫠", "Tests said nah", 10, true),
    MoveId.BUILD_PASSED to Move(10, "🏗️", "Build passed", 8),
    MoveId.BUILD_FAILED to Move(-3, "🧱", "Build fumbled", 8, true),
    MoveId.FORCE_PUSH to Move(-20, "☢️", "Force-pushed. Bold move.", 5, true),
    MoveId.DELETED_LINES to Move(15, "✂️", "Deleted {n} lines from {file}. Less code, more aura.", 6),
    MoveId.LOCKED_IN to Move(10, "🔒", "25 minutes locked in", 8),
    MoveId.NIGHT_OWL to Move(5, "🦉", "Coding after midnight. Built different.", 1),
    MoveId.DEBUGGER_LEFT to Move(-5, "🐛", "Left a debugger statement in {file}", 1, true),
    MoveId.STREAK to Move(0, "🔥", "{n}-day streak", 1),
)

// Rank ladder, lowest threshold first
val RANKS = listOf(
    Rank("NPC", "🧍", 0, "Just spawned in."),
    Rank("Side Character", "🎭", 100, "Getting some screen time."),
    Rank("Main Character", "✨", 300, "The plot revolves around you now."),
    Rank("Locked In", "🔒", 700, "Do not disturb. Seriously."),
    Rank("Sigma", "🗿", 1_500, "Ships in silence."),
    Rank("Aura Farmer", "🌾", 3_000, "Harvesting aura daily."),
    Rank("Goated", "🐐", 6_000, "The GOAT conversation includes you."),
    Rank("Final Boss", "👑", 10_000, "Other devs fear this energy."),
)

/**
 * Used by rankFor only for negative totals. Its Int.MIN_VALUE minimum lies below every ladder
 * rank, so climbing back to zero or above counts as a rank-up in award.
 */
val NEGATIVE = Rank("Negative Aura", "☠️", Int.MIN_VALUE, "It can only go up from here.")

// ── Helpers ──

fun rankFor(total: Int): RankInfo {
    // For a negative total the next rank is NPC, with progress 0.
    if (total < 0) return RankInfo(NEGATIVE, RANKS.first(), 0.0)
    var cur = RANKS.first()
    var idx = 0
    // Keeps the last rank whose minimum the total reaches. For example, 450 gives Main Character
    // (300) with next Locked In (700), so progress is 150/400 = 0.375.
    for ((i, r) in RANKS.withIndex()) {
        if (total >= r.min) { cur = r; idx = i } else break
    }
    val next = RANKS.getOrNull(idx + 1)
    // The top rank has no next rank, so its progress is pinned at 1.0.
    val progress = if (next == null) 1.0
    else ((total - cur.min).toDouble()) / (next.min - cur.min)
    return RankInfo(cur, next, progress)
}

/** Date key (ISO local date) in the given zone. */
fun dayKey(t: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(t).atZone(zone).toLocalDate().toString()

private fun yesterday(t: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(t).atZone(zone).toLocalDate().minusDays(1).toString()

/**
 * Placeholders with no entry, or a null value, become an empty string.
 */
private fun fill(text: String, vars: Map<String, Any?>): String =
    Regex("\\{(\\w+)}").replace(text) { m -> vars[m.groupValues[1]]?.toString() ?: "" }

/**
 * Apply a scoring move. Pure function — returns a new state.
 */
fun award(
    prev: AuraState,
    id: MoveId,
    t: Long,
    vars: Map<String, Any?> = emptyMap(),
    roast: Boolean = true,
    key: String? = null,
    zone: ZoneId = ZoneId.systemDefault(),
): Awarded {
    val move = MOVES.getValue(id)
    // A roast move is dropped entirely when roasts are off, leaving the state unchanged.
    if (move.roast && !roast) return Awarded(prev, emptyList())

    val day = dayKey(t, zone)
    // The key has the form day|MOVE|key. Passing a key gives each value (for example, each file)
    // its own daily cap.
    val countKey = "$day|$id${if (key != null) "|$key" else ""}"
    val hitsToday = prev.counts[countKey] ?: 0
    // Once the cap is hit, the call returns the previous state and no events.
    if (hitsToday >= move.daily) return Awarded(prev, emptyList())

    var total = prev.total
    val days = prev.days.toMutableMap()
    val eventsOut = prev.events.toMutableList()
    val added = mutableListOf<AuraEvent>()

    // Mutates the local total, today's day total and both event lists, so streak and move events
    // share the same timestamp and day.
    fun add(mid: MoveId, amount: Int, text: String) {
        total += amount
        days[day] = (days[day] ?: 0) + amount
        val ev = AuraEvent(t = t, id = mid, aura = amount, text = text, emoji = MOVES.getValue(mid).emoji)
        eventsOut.add(ev)
        added.add(ev)
    }

    // Streak first, so its bonus stacks on top of whatever triggered it.
    var streak = prev.streak
    var bestStreak = prev.bestStreak
    var lastDay = prev.lastDay
    // Only positive moves advance the streak, at most once per calendar day. With streak 3 and
    // lastDay yesterday, the streak becomes 4 and earns min(50, 20) = 20. After a gap it resets to
    // 1 with no bonus.
    if (move.aura > 0 && lastDay != day) {
        streak = if (lastDay == yesterday(t, zone)) streak + 1 else 1
        bestStreak = max(bestStreak, streak)
        lastDay = day
        if (streak >= 2) {
            // streak bonus caps at +50
            val bonus = min(50, streak * 5)
            add(MoveId.STREAK, bonus, fill(MOVES.getValue(MoveId.STREAK).text, mapOf("n" to streak)))
        }
    }

    add(id, move.aura, fill(move.text, vars))

    // Every counter key starts with a 10-character ISO date, so this string comparison discards
    // earlier days' counters.
    val counts = prev.counts.filterKeys { k -> k.substring(0, 10) >= day }.toMutableMap()
    counts[countKey] = hitsToday + 1

    // Keep 62 days of day-totals.
    val cutoff = dayKey(t - 62 * DAY_MS, zone)
    // ISO date strings sort in date order, so a plain string comparison keeps the last 62 days.
    val daysTrimmed = days.filterKeys { k -> k >= cutoff }

    val events = if (eventsOut.size > MAX_EVENTS) eventsOut.takeLast(MAX_EVENTS) else eventsOut

    val state = AuraState(
        total = total,
        days = daysTrimmed,
        streak = streak,
        bestStreak = bestStreak,
        lastDay = lastDay,
        counts = counts,
        events = events,
        activeDay = prev.activeDay,
        activeMinutes = prev.activeMinutes,
    )
    // Both ranks come from rankFor. A drop to a lower rank yields null, as does staying within the
    // same rank.
    val before = rankFor(prev.total).rank
    val after = rankFor(total).rank
    val rankUp = if (after.min > before.min) after else null
    return Awarded(state, added, rankUp)
}

/** Advance the "locked in" session clock by one minute. */
fun activeMinute(prev: AuraState, t: Long, zone: ZoneId = ZoneId.systemDefault()): Pair<AuraState, Boolean> {
    val day = dayKey(t, zone)
    // The minute counter restarts at 1 when the date changes.
    val minutes = (if (prev.activeDay == day) prev.activeMinutes else 0) + 1
    val next = prev.copy(activeDay = day, activeMinutes = minutes)
    // Every 25 active minutes → "locked in" bonus
    val earned = minutes % 25 == 0
    return next to earned
}

/**
 * True for local hours 0 through 3.
 */
fun isNight(t: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
    Instant.ofEpochMilli(t).atZone(zone).hour < 4

// ── Commit-message judge ──

fun judgeCommitMessage(message: String): Verdict {
    // Only the trimmed first line of the message is judged.
    val msg = message.lineSequence().firstOrNull()?.trim().orEmpty()
    if (msg.length < 4 || BAD_MESSAGES.matches(msg)) return Verdict.BAD
    // Requires a type, an optional scope, ": ", then at least six more characters starting with a
    // non-space. "fix: typo" fails here and, being under 20 characters, ends up OK.
    if (CONVENTIONAL.containsMatchIn(msg)) return Verdict.GOOD
    // Any other message counts as good at 20 or more characters and 4 or more words.
    if (msg.length >= 20 && msg.split(Regex("\\s+")).size >= 4) return Verdict.GOOD
    return Verdict.OK
}

// ── Debugger detection ──

fun hasDebugger(text: String): Boolean =
    Regex("^\\s*debugger\\s*;?\\s*$", RegexOption.MULTILINE).containsMatchIn(text)

// ── Aggregations for the UI ──

fun lastWeek(state: AuraState, t: Long, zone: ZoneId = ZoneId.systemDefault()): List<WeekDay> {
    // Covers today plus the six days before it, oldest first. Days without activity show 0.
    val today = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()
    return (6 downTo 0).map { i ->
        val d = today.minusDays(i.toLong())
        WeekDay(
            key = d.toString(),
            day = d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
            aura = state.days[d.toString()] ?: 0,
        )
    }
}

/**
 * Moves missing from this map fall back to their enum name in topMoves.
 */
private val LABELS: Map<MoveId, String> = mapOf(
    MoveId.CLEARED_ERRORS to "Errors cleared",
    MoveId.CLEAN_SAVE to "Clean saves",
    MoveId.COMMIT to "Commits",
    MoveId.GOOD_COMMIT_MESSAGE to "Fire commit messages",
    MoveId.TESTS_PASSED to "Test runs passed",
    MoveId.BUILD_PASSED to "Builds passed",
    MoveId.DELETED_LINES to "Big deletes",
    MoveId.LOCKED_IN to "Locked-in sessions",
    MoveId.NIGHT_OWL to "Late nights",
)

fun topMoves(state: AuraState, t: Long, count: Int = 3): List<TopMove> {
    // Uses a rolling 7×24-hour window rather than calendar days, and counts only positive,
    // non-streak events.
    val cutoff = t - 7 * DAY_MS
    val recent = state.events.filter { it.t >= cutoff && it.aura > 0 && it.id != MoveId.STREAK }
    return recent
        .groupBy { it.id }
        .map { (id, evs) -> TopMove(MOVES.getValue(id).emoji, LABELS[id] ?: id.name, evs.sumOf { it.aura }, evs.size) }
        .sortedByDescending { it.aura }
        .take(count)
}

// ── Formatting ──

fun fmt(n: Int): String = (if (n < 0) "−" else "") + "%,d".format(Locale.ENGLISH, abs(n))

/**
 * Zero is shown as "±0". Negatives use the Unicode minus sign, as fmt does.
 */
fun signed(n: Int): String = (if (n > 0) "+" else if (n < 0) "−" else "±") +
    "%,d".format(Locale.ENGLISH, abs(n))

/** Streak shown only if it's still alive (active today or yesterday). */
fun liveStreak(state: AuraState, t: Long, zone: ZoneId = ZoneId.systemDefault()): Int =
    if (state.lastDay == dayKey(t, zone) || state.lastDay == yesterday(t, zone)) state.streak else 0

fun caption(state: AuraState, t: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val rank = rankFor(state.total).rank
    val weekTotal = lastWeek(state, t, zone).sumOf { it.aura }
    val streak = liveStreak(state, t, zone)
    // A live streak of 1 is left out of the caption.
    val streakPart = if (streak >= 2) " · 🔥 $streak-day streak" else ""
    return "My code aura: ${fmt(state.total)} (${rank.name} ${rank.emoji})$streakPart " +
        "· ${signed(weekTotal)} this week. Built different. #VeyraAura #coding\naurashare.example/aura"
}

fun ago(t: Long, now: Long): String {
    // Rounds to whole seconds and clamps future times to 0, which reads as "just now". Units
    // truncate, so 5400 s gives "1h ago".
    val s = ((now - t) / 1000.0).roundToInt().coerceAtLeast(0)
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60}m ago"
        s < 86400 -> "${s / 3600}h ago"
        else -> "${s / 86400}d ago"
    }
}
