/*
 * Icon that fills a rounded square of one colour, 10 scaled pixels wide by default, drawn one
 * pixel low, and reports a size padded beyond the square.
 */
package com.selrera.veyra.hotspots.ui

import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A small rounded colour chip used as a list-cell icon. */
class Swatch(private val color: Color, private val size: Int = JBUI.scale(10)) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = color
        g.fillRoundRect(x, y + 1, size, size, 4, 4)
    }
    override fun getIconWidth(): Int = size + JBUI.scale(2)
    override fun getIconHeight(): Int = size + 2
}
