/*
 * Turns git history and file text into per-file hotspot, coupling and knowledge statistics, then
 * into colors, short explanations and a Markdown report. parseGitLog reads output written with
 * GIT_LOG_FORMAT plus numstat lines, and measure estimates each file's size and nesting from its
 * text. analyze joins the commits with those shapes, keyed by path, to build FileStat rows and
 * coupled pairs, using hotspotScore for the ranking score. modeValue and heatRgb map a FileStat
 * onto a 0..1 scale and then a color, while explain and markdownReport turn the same Analysis into
 * prose. globToRegex and isExcluded filter paths with glob patterns.
 */
package com.selrera.veyra.hotspots

import java.io.ByteArrayOutputStream
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Code Hotspots core — pure Kotlin, no IntelliJ dependencies, unit-testable.
 *
 * What can be found where:
 *  - HOT = changed often + large + deeply nested. Code that is changed often
 *    and is hard to understand is where the risk is.
 *  - MOVES TOGETHER = files that are usually changed in the same commit.
 *  - KNOWLEDGE = how spread out authorship of each file is. If a file is
 *    written almost entirely by one person, that knowledge is at risk when
 *    they leave the project.
 */

const val DAY = 86_400_000L

// ── Git log parsing ────────────────────────────────────────────────────────

/**
 * Separators used in the git log format: %x1e starts each record, %x1f
 * separates the header fields (hash, author time, author name, author email).
 */
const val GIT_LOG_FORMAT = "%x1e%H%x1f%at%x1f%aN%x1f%aE"

/**
 * Matches one numstat line: added count, deleted count and path, separated by tabs, where git
 * prints "-" for both counts of a binary file.
 */
private val NUMSTAT = Regex("""^(\d+|-)\t(\d+|-)\t(.+)$""")

fun parseGitLog(text: String): List<Commit> {
    val commits = mutableListOf<Commit>()
    // Splitting on the record separator leaves an empty chunk before the first commit, which the
    // blank check then skips.
    for (record in text.split('\u001E')) {
        if (record.isBlank()) continue
        val nl = record.indexOf('\n')
        // The header is the first line of a record, split on the unit separator into hash, time,
        // name and email; records with fewer than four fields are dropped.
        val head = (if (nl < 0) record else record.substring(0, nl)).split('\u001F')
        if (head.size < 4) continue
        val files = mutableListOf<FileChange>()
        if (nl >= 0) {
            for (line in record.substring(nl + 1).split('\n')) {
                // trimEnd strips a trailing CR, and lines that are not numstat lines, such as
                // blank ones, are skipped.
                val m = NUMSTAT.matchEntire(line.trimEnd()) ?: continue
                val (a, d, p) = m.destructured
                // A binary change ("-\t-\tlogo.png") is recorded as 1 added and 0 deleted, so it
                // still adds 1 to churn and the commit still counts for the file.
                files.add(FileChange(unquote(p), if (a == "-") 1 else a.toInt(), if (d == "-") 0 else d.toInt()))
            }
        }
        // Author time arrives in seconds and is stored in milliseconds; an unparseable time
        // becomes 0. Email is lowercased, but the author name keeps its case for display.
        commits.add(
            Commit(
                hash = head[0].trim(),
                time = (head[1].trim().toLongOrNull() ?: 0L) * 1000,
                author = head[2],
                email = head[3].trim().lowercase(),
                files = files,
            )
        )
    }
    return commits
}

/** git C-quotes paths with spaces/special characters in numstat output. */
internal fun unquote(p: String): String {
    // Only a path wrapped in double quotes is decoded; anything else is returned unchanged.
    if (p.length < 2 || !p.startsWith('"') || !p.endsWith('"')) return p
    val s = p.substring(1, p.length - 1)
    // Escapes are collected as raw bytes and decoded once at the end, so octal escapes that form a
    // multi-byte UTF-8 character come back as that single character.
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        if (c == '\\' && i + 1 < s.length) {
            val nx = s[i + 1]
            when {
                // An octal escape consumes the backslash plus up to three digits, and the digits
                // are written as one byte.
                nx in '0'..'7' -> {
                    val oct = s.substring(i + 1, minOf(i + 4, s.length))
                    out.write(oct.toInt(8))
                    i += 4
                }
                else -> {
                    // Named escapes map to their control or literal characters; any other escaped
                    // character is written as itself.
                    out.write(
                        when (nx) {
                            'n' -> '\n'; 't' -> '\t'; '"' -> '"'; '\\' -> '\\'
                            else -> nx
                        }.code
                    )
                    i += 2
                }
            }
        } else {
            // Plain characters are written as their UTF-8 bytes so that they sit correctly beside
            // the raw escaped bytes.
            out.write(c.toString().toByteArray())
            i++
        }
    }
    return out.toString(Charsets.UTF_8)
}

/** One person shouldn't be two different "people" to us. */
fun identity(name: String, email: String): String =
    name.trim().lowercase().ifEmpty { email.trim().lowercase() }

// ── Code measurement — language-agnostic ────────────────────────────────────

private val COMMENT_LINE = Regex("""^\s*(//|#(?!include|define|if|pragma|region|endregion)|\*|/\*|<!--|--(?!-)|;|%|')""")

/**
 * Almost every language uses indentation to make code readable, so nesting
 * depth can be estimated from the indentation without parsing the language.
 *
 * The indentation unit is taken from the smallest indentation seen (a tab
 * counts as 4 columns) and used to turn indentation into "levels".
 */
fun measure(text: String): Shape {
    // Each entry is the leading width of one line, or -1 for a line that is blank or looks like a
    // comment. Preprocessor lines such as #include count as code.
    val widths = ArrayList<Int>() // -1 if blank/comment
    var unit = 0
    for (line in text.split('\n')) {
        val l = line.trimEnd('\r')
        if (l.isBlank() || COMMENT_LINE.containsMatchIn(l)) {
            widths.add(-1)
            continue
        }
        var w = 0
        // Width counts only leading whitespace; a tab adds 4.
        for (ch in l) {
            when (ch) {
                ' ' -> w++
                '\t' -> w += 4
                else -> break
            }
        }
        widths.add(w)
        // The unit is the smallest non-zero width seen. If no line is indented, unit stays 0 and
        // falls back to 4, which is harmless because every depth is then 0.
        if (w > 0 && (unit == 0 || w < unit)) unit = w
    }
    // Implausible units fall back to 4 columns per level
    unit = if (unit in 2..8) unit else if (unit == 1) 1 else 4
    var loc = 0
    var complexity = 0
    var maxDepth = 0
    for (w in widths) {
        if (w < 0) continue
        loc++
        val depth = Math.round(w.toDouble() / unit).toInt()
        complexity += depth
        maxDepth = max(maxDepth, depth)
    }
    return Shape(loc, complexity, maxDepth)
}

// ── Main analysis ──────────────────────────────────────────────────────────

/** [lastSeen] holds each identity's latest known commit time; it is combined with [commits] to decide whether a file's main author is still active. */
fun analyze(
    commits: List<Commit>,
    shapes: Map<String, Shape>,
    opt: Options,
    lastSeen: Map<String, Long> = emptyMap(),
): Analysis {
    // Only commits at or after opt.since feed the statistics, but the loop below reads all commits
    // so that "last seen" can reach outside the period.
    val inPeriod = commits.filter { opt.since == null || it.time >= opt.since }
    // Starts from the caller's lastSeen and raises each identity to its newest commit time in the
    // given commits.
    val seen = HashMap(lastSeen)
    for (c in commits) {
        val who = identity(c.author, c.email)
        seen[who] = max(seen[who] ?: 0L, c.time)
    }

    // Per-path totals within the period; authors keeps first-seen order until it is sorted below.
    class Acc {
        var commits = 0
        var churn = 0
        var last = 0L
        val authors = LinkedHashMap<String, Author>()
    }
    val acc = HashMap<String, Acc>()
    val pairs = HashMap<Pair<String, String>, Int>()
    val people = HashSet<String>()

    for (c in inPeriod) {
        val who = identity(c.author, c.email)
        people.add(who)
        // Changes to paths without a shape are ignored entirely, both for stats and for coupling.
        val current = c.files.filter { it.path in shapes }
        for (f in current) {
            val a = acc.getOrPut(f.path) { Acc() }
            a.commits++
            a.churn += f.added + f.deleted
            a.last = max(a.last, c.time)
            val au = a.authors.getOrPut(who) { Author(c.author, c.email) }
            au.changes += f.added + f.deleted
            au.commits++
            au.last = max(au.last, c.time)
        }
        // Coupling is only counted from small, focused commits; commits touching
        // more than opt.maxFilesPerCommit files are ignored.
        val paths = current.map { it.path }.distinct().sorted()
        if (paths.size in 2..opt.maxFilesPerCommit) {
            for (i in paths.indices)
                for (j in i + 1 until paths.size)
                    pairs.merge(paths[i] to paths[j], 1) { a, b -> a + b }
        }
    }

    // Normalization relative to the maximum across all measured files.
    val maxCommits = acc.values.maxOfOrNull { it.commits } ?: 0
    // Files with zero complexity (nothing indented) use their line count instead. The same
    // substitution is applied to the score input below, so both sides of the ratio agree.
    val maxComplexity = shapes.values.maxOfOrNull { if (it.complexity > 0) it.complexity else it.loc } ?: 0

    val stats = shapes.map { (path, shape) ->
        val a = acc[path]
        // Authors are ordered by changed lines, then by commit count, so authors[0] is treated as
        // the main author.
        val authors = a?.authors?.values?.sortedWith(compareByDescending<Author> { it.changes }.thenByDescending { it.commits }) ?: emptyList()
        val total = authors.sumOf { it.changes }
        val mainShare = when {
            authors.isEmpty() -> 0.0
            // Authors whose changes sum to 0 lines give the first author a share of 1.0.
            total == 0 -> 1.0
            else -> authors[0].changes.toDouble() / total
        }
        val main = authors.firstOrNull()
        // A single author, or one author with at least 80% of the changes, owns the file;
        // it is LOST when that author has been inactive for longer than opt.inactiveAfter.
        val knowledge = when {
            main == null -> Knowledge.SHARED
            // A file with several authors is owned only if the top share is at least 0.80: 85 of
            // 100 changed lines gives 0.85, so the file is owned; 70 of 100 gives 0.70, so it is
            // SHARED.
            authors.size > 1 && mainShare < 0.80 -> Knowledge.SHARED
            else -> if (opt.now - (seen[identity(main.name, main.email)] ?: 0L) > opt.inactiveAfter) Knowledge.LOST else Knowledge.SINGLE
        }
        val loc = shape.loc
        FileStat(
            path = path,
            commits = a?.commits ?: 0,
            churn = a?.churn ?: 0,
            loc = loc,
            complexity = shape.complexity,
            maxDepth = shape.maxDepth,
            lastChange = a?.last,
            authors = authors,
            mainShare = mainShare,
            score = hotspotScore(a?.commits ?: 0, if (shape.complexity > 0) shape.complexity else loc, maxCommits, maxComplexity),
            knowledge = knowledge,
        )
    }.sortedWith(compareByDescending<FileStat> { it.score }.thenByDescending { it.commits }.thenBy { it.path })

    // Ranks are 1, 2, 3… in score order, and only for files with commits and a positive score;
    // every other file gets 0. Because the list is sorted by score, the ranked files come first.
    var rank = 0
    for (f in stats) {
        f.rank = if (f.commits > 0 && f.score > 0) ++rank else 0
    }

    // getValue cannot fail here, because pair paths come from files filtered to shapes and stats
    // has one row per shape.
    val byPath = stats.associateBy { it.path }
    val coupling = pairs.mapNotNull { (k, shared) ->
        if (shared < opt.minShared) return@mapNotNull null
        // Degree is shared commits over the mean commit count of the two files: 4 shared, with 6
        // and 10 commits, gives 4 / 8 = 0.5. Pairs below opt.minShared or opt.minDegree are
        // dropped.
        val d = shared / ((byPath.getValue(k.first).commits + byPath.getValue(k.second).commits) / 2.0)
        if (d < opt.minDegree) null else Coupling(k.first, k.second, shared, min(1.0, d))
    }.sortedWith(compareByDescending<Coupling> { it.degree * it.shared }.thenByDescending { it.shared })

    return Analysis(stats, coupling, inPeriod.size, people.size, opt.since, opt.now, maxCommits, maxComplexity)
}

/** Log-scaled change count times log-scaled complexity, each relative to its maximum, rounded to three decimals. */
fun hotspotScore(commits: Int, complexity: Int, maxCommits: Int, maxComplexity: Int): Double {
    // Zero commits or zero maxima return 0, which also prevents dividing by ln(1) = 0.
    if (commits <= 0 || maxCommits <= 0 || maxComplexity <= 0) return 0.0
    // Log scaling flattens outliers. With 3 of at most 15 commits, ln 4 / ln 16 = 0.5; with
    // complexity 63 of at most 255, ln 64 / ln 256 = 0.75; so the score is 0.375.
    val c = ln(1.0 + commits) / ln(1.0 + maxCommits)
    val x = ln(1.0 + max(0, complexity).toDouble()) / ln(1.0 + maxComplexity)
    return (c * x * 1000).roundToInt() / 1000.0
}

/**
 * Fixed bands on the hotspot score; for example, 0.375 falls in MEDIUM.
 */
fun level(score: Double): Level = when {
    score >= 0.60 -> Level.CRITICAL
    score >= 0.40 -> Level.HIGH
    score >= 0.20 -> Level.MEDIUM
    score > 0 -> Level.LOW
    else -> Level.NONE
}

// ── Color-coding: 0 = cool / 1 = hot ─────────────────────────────────────

/** -1 marks a file without changes in the period (HOTSPOT, CHURN and KNOWLEDGE modes); in AGE mode such files count as oldest. */
fun modeValue(f: FileStat, mode: ColorMode, a: Analysis): Double = when (mode) {
    // A file with no commits in the period gets -1, which heatRgb draws as the neutral gray.
    ColorMode.HOTSPOT -> if (f.commits > 0) f.score else -1.0
    ColorMode.CHURN -> if (f.commits > 0 && a.maxCommits > 0) ln(1.0 + f.commits) / ln(1.0 + a.maxCommits) else -1.0
    // COMPLEXITY never returns -1, because size is known even for files that were not changed.
    ColorMode.COMPLEXITY -> if (a.maxComplexity > 0) ln(1.0 + (if (f.complexity > 0) f.complexity else f.loc)) / ln(1.0 + a.maxComplexity) else 0.0
    // Age is the time since the last change divided by the period length, or by two years when
    // there is no since, and never by less than one day. With no since, a change 365 days before
    // until gives 365 / 730 = 0.5.
    ColorMode.AGE -> f.lastChange?.let { min(1.0, (a.until - it).toDouble() / max(DAY, (a.until - (a.since ?: (a.until - 2L * 365 * DAY))))) } ?: 1.0
    // Lost knowledge is hottest, then single ownership. For a shared file the top share is below
    // 0.80, so the result stays in 0..0.32; a 0.65 share gives 0.2.
    ColorMode.KNOWLEDGE -> when {
        f.commits == 0 -> -1.0
        f.knowledge == Knowledge.LOST -> 1.0
        f.knowledge == Knowledge.SINGLE -> 0.6
        else -> max(0.0, (f.mainShare - 0.4) * 0.8)
    }
}

/**
 * Color stops, each a position on 0..1 and an RGB triple; heatRgb blends linearly between
 * neighboring stops.
 */
private val STOPS: List<Pair<Double, IntArray>> = listOf(
    0.0 to intArrayOf(0x26, 0x34, 0x4a), 0.30 to intArrayOf(0x2f, 0x5a, 0x7a),
    0.52 to intArrayOf(0x7a, 0x5a, 0xa8), 0.76 to intArrayOf(0xff, 0x7a, 0x3d),
    1.00 to intArrayOf(0xff, 0x3d, 0x62),
)

/** 0xRRGGBB; negative values (unmeasured files) get a neutral gray. */
fun heatRgb(v: Double): Int {
    if (v < 0) return 0x3A3D46
    val t = v.coerceIn(0.0, 1.0)
    // Finds the first stop at or above t and interpolates each channel from the previous stop. For
    // t = 0.15, which lies halfway between 0 and 0.30, every channel is the rounded midpoint of
    // those two stops.
    for (i in 1 until STOPS.size) {
        val (t1, c1) = STOPS[i]
        val (t0, c0) = STOPS[i - 1]
        if (t > t1) continue
        val k = (t - t0) / (t1 - t0)
        val c = IntArray(3) { ch -> (c0[ch] + (c1[ch] - c0[ch]) * k).roundToInt() }
        return (c[0] shl 16) or (c[1] shl 8) or c[2]
    }
    return 0xFF3D62
}

// ── Explanation writing ─────────────────────────────────────────────────────────

fun ago(ms: Long?, now: Long): String {
    // A null time means the file had no change in the period.
    if (ms == null) return "not in this period"
    // Days are whole elapsed days, truncated. 45 days gives 45 / 30.4 ≈ 1.48, shown as "1 month
    // ago"; 500 days gives ≈ 1.37, shown as "1 year ago".
    val d = (now - ms) / DAY
    return when {
        d < 1 -> "today"
        d == 1L -> "yesterday"
        d < 30 -> "$d days ago"
        d < 365 -> (d / 30.4).roundToInt().let { "$it month${if (it == 1) "" else "s"} ago" }
        else -> (d / 365.0).roundToInt().let { "$it year${if (it == 1) "" else "s"} ago" }
    }
}

/**
 * 0 or fewer months means no since bound; 24 gives "the last 2 years", and 18 gives "the last 18
 * months".
 */
fun periodLabel(months: Int): String = when {
    months <= 0 -> "all history"
    months % 12 == 0 -> if (months == 12) "the last year" else "the last ${months / 12} years"
    else -> "the last $months months"
}

private fun plural(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"

/** Clear answers, not numbers: When? Who? What moves with this? Why hot? */
fun explain(f: FileStat, a: Analysis): String {
    // Files not changed in the period have no authors, so the author text below is built only
    // after this check.
    if (f.commits == 0) return "Not changed in this period · ${plural(f.loc, "line")} of code."
    val who = if (f.authors.size == 1) "only ${f.authors[0].name}"
        else "${f.authors.size} people, mostly ${f.authors[0].name} (${(f.mainShare * 100).roundToInt()}%)"
    // Only the first entry that coupledWith returns is mentioned, and only the file name after its
    // last slash is shown.
    val with = a.coupledWith(f.path).firstOrNull()
    return buildString {
        append("Changed in ${plural(f.commits, "commit")} · ${plural(f.loc, "line")}")
        append(" · nested up to ${plural(f.maxDepth, "level")} deep.")
        append(" Changed by $who")
        if (with != null) append(". Usually changes with ${with.b.substringAfterLast('/')} (${(with.degree * 100).roundToInt()}% of the time)")
        append(".")
    }
}

// ── Markdown report — for PR/memo ────────────────────────────────

fun markdownReport(a: Analysis, months: Int, project: String): String = buildString {
    // Appends one text line followed by a newline.
    fun line(s: String) = append(s).append('\n')
    line("## Code hotspots: $project")
    line("")
    line("${a.commits} commits by ${a.authors} people in ${periodLabel(months)}, across ${a.files.size} files.")
    line("")
    // The table lists at most 10 entries from a.ranked.
    val top = a.ranked.take(10)
    if (top.isNotEmpty()) {
        line("### Top hotspots")
        line("")
        line("| # | File | Commits | Lines | Depth | Main author |")
        line("|---|---|---:|---:|---:|---|")
        top.forEach { f ->
            val av = f.authors.firstOrNull()?.name ?: "—"
            line("| ${f.rank} | `${f.path}` | ${f.commits} | ${f.loc} | ${f.maxDepth} | $av (${(f.mainShare * 100).roundToInt()}%) |")
        }
        line("")
    }
    if (a.coupling.isNotEmpty()) {
        line("### Files that change together")
        line("")
        // Coupling is already ordered by degree times shared commits, so the first 8 are the
        // strongest pairs.
        a.coupling.take(8).forEach {
            line("- `${it.a}` ↔ `${it.b}`: ${it.shared} commits together (${(it.degree * 100).roundToInt()}%)")
        }
        line("")
    }
    // Only owned files (SINGLE or LOST) with at least 3 commits are listed, LOST first and then by
    // score. Ownership implies a main author exists, so authors[0] is present.
    val risky = a.files.filter { it.knowledge != Knowledge.SHARED && it.commits >= 3 }
        .sortedWith(compareBy<FileStat> { if (it.knowledge == Knowledge.LOST) 0 else 1 }.thenByDescending { it.score })
        .take(8)
    if (risky.isNotEmpty()) {
        line("### Knowledge risks")
        line("")
        risky.forEach {
            val msg = if (it.knowledge == Knowledge.LOST) "written by ${it.authors[0].name}, who hasn't committed in over 6 months"
                else "only ${it.authors[0].name} has changed it"
            line("- `${it.path}`: $msg")
        }
        line("")
    }
    append("_Made with [Hotspots Veyra](https://editor.example/jetbrains/hotspots)._")
}

// ── Exclusion glob ─────────────────────────────────────────────────────────────

private val SPECIAL = Regex("""[.+^$()|\[\]\\{}]""")

val DEFAULT_EXCLUDES: List<String> = listOf(
    "**/node_modules/**", "**/dist/**", "**/build/**", "**/out/**", "**/.next/**",
    "**/vendor/**", "**/target/**", "**/.gradle/**", "**/*.min.*", "**/*.map",
    "**/*.lock", "**/package-lock.json", "**/pnpm-lock.yaml", "**/yarn.lock", "**/*.snap",
    "**/*.svg", "**/__snapshots__/**", "**/migrations/**", "**/*.generated.*", "**/gradlew",
    "**/gradlew.bat",
)

fun globToRegex(glob: String): Regex {
    val re = StringBuilder("^")
    var i = 0
    while (i < glob.length) {
        when {
            glob[i] == '*' && glob.getOrNull(i + 1) == '*' -> {
                if (glob.getOrNull(i + 2) == '/') { re.append("(?:.*/)?"); i += 3 } else { re.append(".*"); i += 2 }
            }
            // A single "*" and "?" never cross a slash.
            glob[i] == '*' -> { re.append("[^/]*"); i++ }
            glob[i] == '?' -> { re.append("[^/]"); i++ }
            // A brace group with a closing brace becomes alternatives: "*.{js,ts}" gives
            // "[^/]*\.(?:js|ts)". Inside the braces only "*" is expanded, and other characters are
            // escaped.
            glob[i] == '{' && glob.indexOf('}', i) > i -> {
                val end = glob.indexOf('}', i)
                re.append("(?:").append(glob.substring(i + 1, end).split(',').joinToString("|") {
                    it.replace(SPECIAL) { m -> "\\" + m.value }.replace("*", "[^/]*")
                }).append(")")
                i = end + 1
            }
            else -> {
                // Regex metacharacters from SPECIAL are escaped so that, for example, the dot in
                // "*.map" matches only a dot.
                re.append(if (SPECIAL.matches(glob[i].toString())) "\\" + glob[i] else glob[i])
                i++
            }
        }
    }
    // The pattern is anchored at both ends, so a glob must match the whole path.
    return Regex(re.append('$').toString())
}

internal fun isExcluded(path: String, globs: List<Regex>) = globs.any { it.matches(path) || it.matches("$path/") }
