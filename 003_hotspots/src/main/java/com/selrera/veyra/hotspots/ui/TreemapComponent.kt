/*
 * Draws a treemap of an analysis's files in Swing, one tile per file and a labelled group per
 * directory, and turns mouse input into the onSelect, onOpen and onFocus callbacks. Each tile's
 * size comes from the file's line count and its colour from heatRgb of modeValue for the current
 * mode. Layout is computed lazily by ensureLayout and cached against the component size. Painting,
 * hit testing, visibleRect and tooltips all read that same rects list, so each of them calls
 * ensureLayout first. The property setters either repaint or force a fresh layout.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.Analysis
import com.selrera.veyra.hotspots.ColorMode
import com.selrera.veyra.hotspots.FileStat
import com.selrera.veyra.hotspots.Rect
import com.selrera.veyra.hotspots.ago
import com.selrera.veyra.hotspots.buildTree
import com.selrera.veyra.hotspots.heatRgb
import com.selrera.veyra.hotspots.layoutTreemap
import com.selrera.veyra.hotspots.level
import com.selrera.veyra.hotspots.modeValue
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import kotlin.math.roundToInt

/**
 * Paints a treemap of the analysis's file tree. Tile size ∝ lines
 * of code; colour ∝ the chosen metric. Directories render as labelled groups;
 * click a name to re-focus into a subtree. A selected hotspot highlights its
 * coupling partners with dashed outlines and connecting lines.
 */
internal class TreemapComponent(
    private val onSelect: (String?) -> Unit,
    private val onOpen: (String) -> Unit,
    private val onFocus: (String) -> Unit,
) : JComponent() {

    /**
     * Setting a new analysis clears the layout cache, because tile geometry depends on its files
     * and line counts.
     */
    var analysis: Analysis? = null
        set(v) { field = v; relayout() }
    /**
     * Changing the mode only changes colours, so a repaint is enough.
     */
    var mode: ColorMode = ColorMode.HOTSPOT
        set(v) { field = v; repaint() }
    /** Directory path ("" for root) whose subtree fills the view. */
    var focus: String = ""
        set(v) { field = v; relayout() }
    /**
     * Used only when painting, to dim tiles whose path does not contain it; the match ignores
     * case.
     */
    var query: String = ""
        set(v) { field = v; repaint() }
    var selected: String? = null
        set(v) { field = v; repaint() }

    /**
     * Tiles from the last layout, in full paths; hit testing and painting both read this list.
     */
    private var rects: List<Rect> = emptyList()
    private var hover: Rect? = null
    /**
     * Width and height of the last layout; relayout resets it to 0 to 0 so the next ensureLayout
     * recomputes.
     */
    private var laidOutFor: Pair<Int, Int> = 0 to 0

    /**
     * Height in pixels of a directory's name band, scaled for the display and passed to
     * layoutTreemap.
     */
    private val header get() = JBUI.scale(17).toDouble()

    init {
        isOpaque = true
        toolTipText = ""
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                hit(e.x, e.y).let {
                    if (it != hover) { hover = it; repaint() }
                    // Files show a hand cursor anywhere, and directories only over their name
                    // band, which matches what a click there does.
                    cursor = if (it != null && (!it.dir || inHeader(it, e.y))) {
                        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    } else Cursor.getDefaultCursor()
                }
            }

            override fun mouseExited(e: MouseEvent) { hover = null; repaint() }

            override fun mouseClicked(e: MouseEvent) {
                val r = hit(e.x, e.y) ?: return
                if (r.dir) {
                    // Directories narrower than 60 px focus on a click anywhere, since their name
                    // band is hard to hit.
                    if (inHeader(r, e.y) || r.w < 60) onFocus(r.path)
                } else if (e.clickCount >= 2) onOpen(r.path)
                else onSelect(if (r.path == selected) null else r.path)
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
    }

    private fun relayout() { laidOutFor = 0 to 0; repaint() }

    private fun ensureLayout() {
        val a = analysis
        if (a == null) { rects = emptyList(); return }
        if (laidOutFor == width to height) return
        laidOutFor = width to height
        // Example: focus "src" gives prefix "src/", so "src/a/B.kt" is laid out as "a/B.kt".
        val prefix = if (focus.isEmpty()) "" else "$focus/"
        val files = a.files.filter { it.path.startsWith(prefix) }
            .map { it.path.removePrefix(prefix) to it.loc }
        val tree = buildTree(files)
        val laid = layoutTreemap(
            tree, width.toDouble(), height.toDouble(), header, JBUI.scale(2).toDouble(),
        )
        // Puts the prefix back on so rect paths match a.byPath; the root rect keeps its empty
        // path.
        rects = laid.map { r -> if (prefix.isEmpty() || r.path.isEmpty()) r else r.copy(path = prefix + r.path) }
    }

    private fun hit(x: Int, y: Int): Rect? {
        ensureLayout()
        // Directory rects contain their children, so the deepest rect under the point wins: the
        // file rather than its folder.
        return rects.filter { it.contains(x.toDouble(), y.toDouble()) }.maxByOrNull { it.depth }
    }

    /**
     * The band is measured from the rect's top edge.
     */
    private fun inHeader(r: Rect, y: Int): Boolean = r.dir && (y - r.y) < header

    /** Visible tile for a path, or null if it was filtered out or is too small to draw. */
    fun visibleRect(path: String): Rect? {
        ensureLayout()
        // Tiles 6 px or smaller in either direction count as not visible.
        return rects.firstOrNull { it.path == path && it.w > 6 && it.h > 6 }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val bg = UIUtil.getPanelBackground()
        g.color = bg
        g.fillRect(0, 0, width, height)
        val a = analysis ?: return
        ensureLayout()
        val q = query.lowercase()
        val small = JBUI.Fonts.smallFont()
        val bold = small.deriveFont(Font.BOLD)
        // True on dark themes; passed to shade for the directory fills.
        val dark = JBColor.isBright().not()

        for (r in rects) {
            val x = r.x.roundToInt()
            val y = r.y.roundToInt()
            val w = r.w.roundToInt()
            val h = r.h.roundToInt()
            if (r.dir) {
                // Deeper directories get a stronger shade, for example depth 2 gives 0.05 + 0.05 =
                // 0.10.
                g.color = shade(bg, 0.05f + r.depth * 0.025f, dark)
                g.fillRect(x, y, w, h)
                if (w > 44 && h > 34) {
                    g.color = UIUtil.getContextHelpForeground()
                    g.font = bold
                    g.drawString(clip(g, r.name + "/", w - 8), x + 5, y + JBUI.scale(12))
                }
                continue
            }
            // Skips rects that have no file entry in the analysis.
            val f = a.byPath[r.path] ?: continue
            val dim = q.isNotEmpty() && !f.path.lowercase().contains(q)
            val v = modeValue(f, mode, a)
            // Tiles that do not match the query are drawn at alpha 40 and get no label.
            g.color = withAlpha(Color(heatRgb(v)), if (dim) 40 else 255)
            g.fillRect(x + 1, y + 1, maxOf(0, w - 1), maxOf(0, h - 1))
            if (w > 38 && h > 16 && !dim) {
                // Dark text on hot tiles (value above 0.45), light text on cooler ones.
                g.color = if (v > 0.45) Color(26, 10, 16) else Color(242, 244, 248)
                g.font = if (w > 110 && h > 34) bold else small
                g.drawString(clip(g, r.name, w - 8), x + 4, y + JBUI.scale(13))
                // A second line with rank and commit count appears only for files ranked 1 to 30
                // whose tile is tall and wide enough.
                if (h > 34 && w > 70 && f.rank in 1..30) {
                    g.font = small
                    g.drawString(
                        clip(g, "#${f.rank} · ${f.commits} commits", w - 8),
                        x + 4, y + JBUI.scale(27),
                    )
                }
            }
        }

        // Coupling highlight for the current selection.
        val sel = selected?.let { s -> rects.firstOrNull { it.path == s } }
        if (sel != null) {
            // The partner set is the b side of each pair that coupledWith returns for the selected
            // path.
            val together = a.coupledWith(sel.path).map { p -> p.b }.toSet()
            g.color = Color.WHITE
            for (r in rects) {
                if (r.path in together) {
                    // Dashed outline, 4 px drawn and 3 px gap, inset so it stays inside the tile.
                    g.stroke = BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
                    g.drawRect((r.x + 1.5).roundToInt(), (r.y + 1.5).roundToInt(), (r.w - 3).roundToInt(), (r.h - 3).roundToInt())
                    g.stroke = BasicStroke(1.2f)
                    g.drawLine(
                        (sel.x + sel.w / 2).roundToInt(), (sel.y + sel.h / 2).roundToInt(),
                        (r.x + r.w / 2).roundToInt(), (r.y + r.h / 2).roundToInt(),
                    )
                }
            }
            // The selection outline is drawn after the partner lines so that it sits on top of
            // them.
            g.stroke = BasicStroke(3f)
            g.drawRect((sel.x + 1.5).roundToInt(), (sel.y + 1.5).roundToInt(), (sel.w - 3).roundToInt(), (sel.h - 3).roundToInt())
        }

        // Hover outlines only files, and never the selected tile, which already has a thicker
        // outline.
        hover?.takeIf { !it.dir && it.path != selected }?.let { r ->
            g.color = JBUI.CurrentTheme.Focus.focusColor()
            g.stroke = BasicStroke(2f)
            g.drawRect((r.x + 1).roundToInt(), (r.y + 1).roundToInt(), (r.w - 2).roundToInt(), (r.h - 2).roundToInt())
        }
    }

    override fun getToolTipText(e: MouseEvent): String? {
        val a = analysis ?: return null
        val r = hit(e.x, e.y) ?: return null
        if (r.dir) {
            // Directory tooltip totals every analysed file under the path; the hottest is the
            // lowest positive rank.
            val inside = a.files.filter { it.path.startsWith(r.path + "/") }
            val hot = inside.filter { it.rank > 0 }.minByOrNull { it.rank }
            return "<html><b>${esc(r.path)}/</b><br>${inside.size} files · " +
                    "${"%,d".format(inside.sumOf { it.loc })} lines" +
                    (hot?.let { "<br>Hottest: ${esc(it.name)} (#${it.rank})" } ?: "") +
                    "<br><i>Click the name to zoom in</i></html>"
        }
        // Returns no tooltip when the file is missing from byPath.
        return "<html>${tooltipHtml(a.byPath[r.path] ?: return null, a)}</html>"
    }

    /**
     * Cuts characters off the end until the text plus "…" fits within max pixels. It returns ""
     * when even a single character plus "…" is too wide.
     */
    private fun clip(g: Graphics2D, text: String, max: Int): String {
        val fm = g.fontMetrics
        if (fm.stringWidth(text) <= max) return text
        var t = text
        while (t.length > 1 && fm.stringWidth("$t…") > max) t = t.dropLast(1)
        return if (fm.stringWidth("$t…") <= max) "$t…" else ""
    }
}

/*
 * Builds the hover tooltip HTML for one file's hotspot stats and provides colour helpers; text
 * from file paths and author names passes through esc before it enters the markup.
 */
fun tooltipHtml(f: FileStat, a: Analysis): String {
  val lv = level(f.score)
  // The rank prefix appears only for positive ranks, so a rank of zero or less omits it.
  val rank = if (f.rank > 0) "#${f.rank} · " else ""
  // The first author's name gets a percentage line, e.g. mainShare 0.634 shows 63%; with no
  // authors the line is dropped.
  val share = f.authors.firstOrNull()?.let { "<br>Mostly ${esc(it.name)} (${(f.mainShare * 100).roundToInt()}%)" } ?: ""
  return buildString {
    append("<b>").append(esc(f.path)).append("</b><br>")
    append(rank).append(lv.label).append("<br>")
    append(f.commits).append(" commit").append(if (f.commits == 1) "" else "s").append(" · ")
    append("%,d".format(f.loc)).append(" lines · depth ").append(f.maxDepth).append("<br>")
    append("Last changed ").append(ago(f.lastChange, a.until))
    append(share)
  }
}

/** HTML-escape for tooltip content. */
fun esc(s: String): String = StringUtil.escapeXmlEntities(s)

/** Copy of [c] with the given alpha. */
private fun withAlpha(c: Color, alpha: Int): Color = Color(c.red, c.green, c.blue, alpha)

/** Shifts each channel by [amount] of full scale: lighter when [dark], darker otherwise. */
private fun shade(c: Color, amount: Float, dark: Boolean): Color {
  val k = if (dark) amount else -amount
  // Example: amount 0.1, dark, red 240 gives 265.5, which is clamped to 255; when not dark it
  // gives 214.5, which rounds to 215.
  fun ch(v: Int): Int = (v + 255 * k).roundToInt().coerceIn(0, 255)
  return Color(ch(c.red), ch(c.green), ch(c.blue))
}
