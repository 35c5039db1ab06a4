// Stand-in of the IntelliJ Platform's StatusText: the grey text a list, tree or field shows while it is empty.
package com.intellij.util.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class StatusText {
    private final JComponent owner;
    private String text = "";

    public StatusText(JComponent owner) { this.owner = owner; }

    public String getText() { return text; }

    public StatusText setText(String text) {
        this.text = text == null ? "" : text;
        owner.repaint();
        return this;
    }

    /** Paints the text: at the start of a text field, otherwise centred near the top. */
    public void paint(Graphics g) {
        if (text.isEmpty()) return;
        g.setFont(owner.getFont());
        g.setColor(UIUtil.getContextHelpForeground());
        FontMetrics fm = g.getFontMetrics();
        Insets in = owner.getInsets();
        if (owner instanceof JTextComponent) {
            g.drawString(text, in.left + 2, in.top + (owner.getHeight() - in.top - in.bottom + fm.getAscent() - fm.getDescent()) / 2);
        } else {
            int x = Math.max(in.left + 4, (owner.getWidth() - fm.stringWidth(text)) / 2);
            g.drawString(text, x, in.top + fm.getHeight() + 8);
        }
    }
}
