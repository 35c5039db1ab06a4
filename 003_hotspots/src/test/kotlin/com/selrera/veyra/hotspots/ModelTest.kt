/*
 * Checks the hotspot model's pure functions on small hand-built inputs: git log parsing, source
 * measuring, analysis, score bands, colour values, globs, treemap layout, the markdown report and
 * short names. One shared fixture of commits and file shapes is analysed once into `a`, and the
 * analyze, modeValue and markdownReport tests all read that result. A change to the fixture
 * therefore moves expected numbers in several tests at once. Every expected value below comes from
 * tracing that fixture by hand.
 */
package com.selrera.veyra.hotspots

import com.selrera.veyra.hotspots.ui.shortName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelTest {
    /**
     * The period runs 400 days back from day 1000, so carol's commit at now minus 500 days falls
     * outside it, and so does any other commit older than `since`.
     */
    private val now = 1000 * DAY
    private val since = now - 400 * DAY

    /**
     * Each pair gives a path and its added lines, with zero deleted lines. The hash is "h" plus
     * the time, so commits made at different times never share a hash.
     */
    private fun c(who: String, t: Long, vararg f: Pair<String, Int>) =
        Commit("h$t", t, who, "$who@x.org", f.map { FileChange(it.first, it.second, 0) })

    /**
     * d.kt has a shape but no commits, and gone.kt (in the commits) has commits but no shape. The
     * tests rely on both gaps: d.kt gets rank 0, and gone.kt is counted among the files but never
     * ranked.
     */
    private val shapes = mapOf(
        "a.kt" to Shape(10, 20, 3), "b.kt" to Shape(10, 5, 1), "c.kt" to Shape(5, 0, 0),
        "d.kt" to Shape(50, 10, 2), "e.kt" to Shape(2, 1, 1),
    )
    /**
     * alice and ALICE, and Bob and bob, are expected to merge into one author each, giving 3
     * authors over the 10 commits inside the period (4 + 1 + 3 + 1 + 1).
     */
    private val commits = (1..4).map { c("alice", now - 10 * DAY + it, "a.kt" to 6, "b.kt" to 2) } +
        listOf(c("Bob", now - 5 * DAY, "a.kt" to 1, "gone.kt" to 100)) +
        (1..3).map { c("carol", now - 300 * DAY + it, "c.kt" to 3) } +
        listOf(c("carol", now - 500 * DAY, "c.kt" to 9), c("ALICE", now - 9 * DAY, "e.kt" to 1), c("bob", now - 8 * DAY, "e.kt" to 1))
    private val opt = Options(now, since)
    private val a = analyze(commits, shapes, opt)

    @Test
    fun `parseGitLog reads headers, numstat, binary and C-quoted paths and drops short headers`() {
        val log = "\u001eabc\u001f1700000000\u001fAnn Lee\u001fANN@X.ORG\n\n3\t1\tsrc/A.kt\r\n-\t-\tlogo.png\n" +
            "1\t0\t\"docs/caf\\303\\251 menu.md\"\n2\t2\t\"a\\tb\\\"c.txt\"\n" +
            "\u001ebad\u001f1\n5\t5\tx\n\u001edef\u001fnope\u001fBob\u001fb@x"
        val parsed = parseGitLog(log)
        assertEquals(listOf("abc", "def"), parsed.map { it.hash })
        val first = parsed[0]
        // The header time is in seconds and comes back multiplied by 1000. The email is
        // lowercased, while the author name keeps its case.
        assertEquals(1_700_000_000_000L, first.time)
        assertEquals("Ann Lee" to "ann@x.org", first.author to first.email)
        // The binary "-\t-" row counts as 1 added and 0 deleted. Quoted paths have their C escapes
        // undone: octal bytes are read as UTF-8, and \t and \" become a tab and a quote. The
        // trailing \r is stripped from the first path.
        assertEquals(
            listOf(FileChange("src/A.kt", 3, 1), FileChange("logo.png", 1, 0),
                FileChange("docs/café menu.md", 1, 0), FileChange("a\tb\"c.txt", 2, 2)),
            first.files,
        )
        assertEquals(0L, parsed[1].time)
        assertTrue(parsed[1].files.isEmpty())
    }

    @Test
    fun `measure counts code lines and depth by the smallest indent`() {
        // The second Shape field matches the sum of per-line depths and the third the deepest
        // level. In the first input the depths are 0,1,2,1,0, giving 4 and 2. The comment, the
        // blank line and the "* doc" line are not counted as code.
        assertEquals(Shape(5, 4, 2), measure("fun a() {\n  if (x) {\n    y()\n  }\n}\n// note\n\n   * doc\n"))
        assertEquals(Shape(3, 3, 2), measure("a\r\n\tb\n\t\tc"))
        // An indent of 12 is no plausible unit, so 4 columns make a level.
        assertEquals(Shape(2, 3, 3), measure("a\n            b"))
        // '#' lines are expected to count as code here, not as comments.
        assertEquals(Shape(2, 0, 0), measure("#include <x>\nint main;"))
    }

    @Test
    fun `analyze ranks by score, couples focused commits and rates knowledge`() {
        // gone.kt counts towards the commits but is not ranked, since it has no shape. d.kt has no
        // commits, so it keeps rank 0.
        assertEquals(10, a.commits)
        assertEquals(3, a.authors)
        assertEquals(listOf("a.kt", "b.kt", "c.kt", "e.kt"), a.ranked.map { it.path })
        assertEquals(listOf(1, 2, 3, 4), a.ranked.map { it.rank })
        val d = a.byPath.getValue("d.kt")
        assertEquals(0 to 0, d.rank to d.commits)
        val fa = a.byPath.getValue("a.kt")
        // a.kt has 5 commits (four from alice, one from Bob). Its churn is 4×6 + 1 = 25, and
        // alice's 24 of those 25 lines give the 0.96 main share.
        assertEquals(listOf(5L, 25L, now - 5 * DAY), listOf(fa.commits.toLong(), fa.churn.toLong(), fa.lastChange))
        assertEquals(listOf("alice", "Bob"), fa.authors.map { it.name })
        assertEquals(0.96, fa.mainShare, 1e-9)
        assertEquals(
            listOf(Knowledge.SINGLE, Knowledge.SINGLE, Knowledge.LOST, Knowledge.SHARED, Knowledge.SHARED),
            listOf("a.kt", "b.kt", "c.kt", "d.kt", "e.kt").map { a.byPath.getValue(it).knowledge },
        )
        // The degree is the shared commits over the mean commit count of the pair: 4 / ((5 + 4) /
        // 2). That is about 0.889, which is why minShared 5 and minDegree 0.9 each remove the
        // pair. maxFilesPerCommit 1 removes it too, since every shared commit touches two files.
        assertEquals(listOf(Coupling("a.kt", "b.kt", 4, 4 / 4.5)), a.coupling)
        assertEquals(listOf(Coupling("b.kt", "a.kt", 4, 4 / 4.5)), a.coupledWith("b.kt"))
        assertTrue(analyze(commits, shapes, opt.copy(maxFilesPerCommit = 1)).coupling.isEmpty())
        assertTrue(analyze(commits, shapes, opt.copy(minShared = 5)).coupling.isEmpty())
        assertTrue(analyze(commits, shapes, opt.copy(minDegree = 0.9)).coupling.isEmpty())
        // Activity seen outside the period keeps an owner's knowledge alive.
        val seen = analyze(commits, shapes, opt, mapOf("carol" to now - DAY))
        // carol's last commit in the period is about 297 days old, which makes c.kt LOST. An
        // outside sighting one day ago lifts it back to SINGLE.
        assertEquals(Knowledge.SINGLE, seen.byPath.getValue("c.kt").knowledge)
        // Without a period every commit counts.
        assertEquals(4, analyze(commits, shapes, Options(now, null)).byPath.getValue("c.kt").commits)
    }

    @Test
    fun `hotspotScore and level bands`() {
        // The arguments are one less than powers of two, so the logarithms divide exactly: 0.375 =
        // log 4 / log 16 × log 64 / log 256 = 2/4 × 6/8. A zero in the first or last argument
        // yields 0.
        assertEquals(0.375, hotspotScore(3, 63, 15, 255))
        assertEquals(0.0, hotspotScore(0, 63, 15, 255))
        assertEquals(0.0, hotspotScore(3, 63, 15, 0))
        assertEquals(
            listOf(Level.CRITICAL, Level.HIGH, Level.MEDIUM, Level.LOW, Level.NONE),
            listOf(0.6, 0.4, 0.2, 0.001, 0.0).map { level(it) },
        )
    }

    @Test
    fun `modeValue per mode and heatRgb stops`() {
        val f = { p: String -> a.byPath.getValue(p) }
        assertEquals(1.0, modeValue(f("a.kt"), ColorMode.HOTSPOT, a))
        assertEquals(-1.0, modeValue(f("d.kt"), ColorMode.HOTSPOT, a))
        assertEquals(1.0, modeValue(f("a.kt"), ColorMode.CHURN, a))
        assertEquals(-1.0, modeValue(f("d.kt"), ColorMode.CHURN, a))
        // d.kt has a depth sum of 10 and the largest depth sum is a.kt's 20, so the COMPLEXITY
        // value is log(1 + 10) / log(1 + 20).
        assertEquals(Math.log(11.0) / Math.log(21.0), modeValue(f("d.kt"), ColorMode.COMPLEXITY, a), 1e-9)
        // AGE is the days since the last change over the period length: 5 / 400 for a.kt. d.kt was
        // never changed and reads as 1.0. Without a period the divisor becomes 730, as the next
        // check shows.
        assertEquals(5.0 / 400, modeValue(f("a.kt"), ColorMode.AGE, a), 1e-9)
        assertEquals(1.0, modeValue(f("d.kt"), ColorMode.AGE, a))
        val all = analyze(commits, shapes, Options(now, null))
        assertEquals(5.0 / 730, modeValue(all.byPath.getValue("a.kt"), ColorMode.AGE, all), 1e-9)
        assertEquals(listOf(1.0, 0.6, -1.0), listOf("c.kt", "a.kt", "d.kt").map { modeValue(f(it), ColorMode.KNOWLEDGE, a) })
        assertEquals(0.08, modeValue(f("e.kt"), ColorMode.KNOWLEDGE, a), 1e-9)

        // Any negative value maps to one fixed grey that differs from the colour at 0.
        assertEquals(0x3A3D46, heatRgb(-0.5))
        assertEquals(0x26344a, heatRgb(0.0))
        assertEquals(0x2b4762, heatRgb(0.15))
        assertEquals(0xff3d62, heatRgb(1.0))
    }

    @Test
    fun `globs and exclusion`() {
        val nm = globToRegex("**/node_modules/**")
        assertTrue(nm.matches("node_modules/a.js") && nm.matches("web/node_modules/x/y.js"))
        assertFalse(nm.matches("node_modules2/a.js"))
        val map = globToRegex("*.map")
        assertTrue(map.matches("a.map"))
        // A single * does not cross '/', and the '.' is literal. A ? matches exactly one character
        // that is not '/'.
        assertFalse(map.matches("dir/a.map") || map.matches("amap"))
        val q = globToRegex("src/?.kt")
        assertTrue(q.matches("src/a.kt"))
        assertFalse(q.matches("src/ab.kt") || q.matches("src//.kt"))
        val alt = globToRegex("**/*.{js,ts}")
        assertTrue(alt.matches("c.js") && alt.matches("a/b.ts"))
        assertFalse(alt.matches("d.tsx"))
        val defaults = DEFAULT_EXCLUDES.map(::globToRegex)
        assertTrue(isExcluded("build", listOf(globToRegex("**/build/**"))))
        assertTrue(isExcluded("web/yarn.lock", defaults) && isExcluded("app.min.js", defaults))
        assertFalse(isExcluded("src/App.kt", defaults))
    }

    @Test
    fun `buildTree sums and compacts, layoutTreemap fills the box`() {
        // README.md has size 0 yet the total is 51, not 50. The file "x" and the folder "x" stay
        // as separate children. The src → main chain with a single child is merged into one
        // "src/main" node.
        val tree = buildTree(listOf("src/main/A.kt" to 10, "src/main/B.kt" to 30, "README.md" to 0, "x" to 5, "x/y.kt" to 5))
        assertEquals(51L, tree.size)
        assertEquals(listOf("src/main" to true, "README.md" to false, "x" to false, "x" to true), tree.children!!.map { it.name to it.isDir })
        assertEquals(listOf("src/main", "README.md", "x", "x"), tree.children!!.map { it.path })
        assertEquals(40L, tree.children!![0].size)

        val rects = layoutTreemap(tree, 200.0, 100.0)
        val top = rects.filter { it.depth == 1 }
        assertEquals(20_000.0, top.sumOf { it.w * it.h }, 1e-6)
        val dir = rects.single { it.dir && it.path == "src/main" }
        // Each top-level rectangle gets area in proportion to its size, so src/main takes 40/51 of
        // the 200×100 box.
        assertEquals(20_000.0 * 40 / 51, dir.w * dir.h, 1e-6)
        rects.filter { it.path.startsWith("src/main/") }.forEach {
            // The children of a folder lie inside it and start at least 16 units below its top
            // edge. A box narrower than one unit yields no rectangles at all.
            assertTrue(it.x >= dir.x && it.y >= dir.y + 16 && it.x + it.w <= dir.x + dir.w + 1e-9 && it.y + it.h <= dir.y + dir.h + 1e-9)
        }
        assertTrue(layoutTreemap(tree, 0.5, 100.0).isEmpty())
    }

    @Test
    fun `markdownReport lists hotspots, pairs and knowledge risks`() {
        val md = markdownReport(a, 12, "demo")
        // The 12 passed in appears as "the last year"; an empty analysis called with 0 reads "in
        // all history" and has no sections.
        assertTrue(md.startsWith("## Code hotspots: demo\n\n10 commits by 3 people in the last year, across 5 files.\n"))
        assertTrue("| 1 | `a.kt` | 5 | 10 | 3 | alice (96%) |" in md)
        assertTrue("- `a.kt` ↔ `b.kt`: 4 commits together (89%)" in md)
        val risks = md.substringAfter("### Knowledge risks\n\n").lines().takeWhile { it.isNotEmpty() }
        // LOST risks are listed before SINGLE ones, and within a kind the files follow rank order.
        assertEquals(listOf(
            "- `c.kt`: written by carol, who hasn't committed in over 6 months",
            "- `a.kt`: only alice has changed it",
            "- `b.kt`: only alice has changed it",
        ), risks)
        val empty = markdownReport(Analysis(emptyList(), emptyList(), 0, 0, null, now, 0, 0), 0, "p")
        assertFalse("###" in empty)
        assertTrue("in all history" in empty)
    }

    @Test
    fun `shortName adds the parent only for generic or clashing names`() {
        // A generic file name gets its parent folder added, and so does a name that clashes with
        // another given path. A distinctive name like index.test.ts stays bare.
        assertEquals("routes/+page.svelte", shortName("src/routes/+page.svelte"))
        assertEquals("main.kt", shortName("main.kt"))
        assertEquals("x/Util.kt", shortName("a/x/Util.kt", "b/y/Util.kt"))
        assertEquals("index.test.ts", shortName("a/index.test.ts"))
    }
}
