/*
 * Builds the hover tooltip HTML for one file's hotspot stats and provides colour helpers; text
 * from file paths and author names passes through esc before it enters the markup.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.Analysis
import com.selrera.veyra.hotspots.FileStat
import com.selrera.veyra.hotspots.ago
import com.selrera.veyra.hotspots.level
import com.intellij.openapi.util.text.StringUtil
import java.awt.Color
import kotlin.math.roundToInt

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
