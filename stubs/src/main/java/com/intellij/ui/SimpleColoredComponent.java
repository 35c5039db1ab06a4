// Stand-in of the IntelliJ Platform's SimpleColoredComponent: draws an icon and appended text fragments,
// each in its own style and colour.
package com.intellij.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

public class SimpleColoredComponent extends JComponent {
    private static final int GAP = 4;
    private final List<String> texts = new ArrayList<>();
    private final List<SimpleTextAttributes> attributes = new ArrayList<>();
    private Icon icon;
    /** Set by the renderers: a selected row draws every fragment in the selection foreground. */
    protected boolean selected;

    public void append(String text) { append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES); }

    public void append(String text, SimpleTextAttributes attrs) {
        texts.add(text);
        attributes.add(attrs);
        repaint();
    }

    public void clear() {
        texts.clear();
        attributes.clear();
        icon = null;
        setToolTipText(null);
        repaint();
    }

    public Icon getIcon() { return icon; }

    public void setIcon(Icon icon) { this.icon = icon; repaint(); }

    private Font fontFor(SimpleTextAttributes a) {
        Font base = getFont() != null ? getFont() : UIManager.getFont("Label.font");
        Font f = base.deriveFont(a.getFontStyle());
        return a.isSmaller() ? f.deriveFont(f.getSize2D() - 2) : f;
    }

    @Override public Dimension getPreferredSize() {
        Insets in = getInsets();
        int w = in.left + in.right + 4, h = 0;
        if (icon != null) { w += icon.getIconWidth() + GAP; h = icon.getIconHeight(); }
        for (int i = 0; i < texts.size(); i++) {
            FontMetrics fm = getFontMetrics(fontFor(attributes.get(i)));
            w += fm.stringWidth(texts.get(i));
            h = Math.max(h, fm.getHeight());
        }
        if (texts.isEmpty()) h = Math.max(h, getFontMetrics(fontFor(SimpleTextAttributes.REGULAR_ATTRIBUTES)).getHeight());
        return new Dimension(w, h + in.top + in.bottom + 2);
    }

    @Override protected void paintComponent(Graphics g) {
        if (isOpaque()) { g.setColor(getBackground()); g.fillRect(0, 0, getWidth(), getHeight()); }
        Insets in = getInsets();
        int x = in.left + 2, h = getHeight() - in.top - in.bottom;
        if (icon != null) {
            icon.paintIcon(this, g, x, in.top + (h - icon.getIconHeight()) / 2);
            x += icon.getIconWidth() + GAP;
        }
        FontMetrics base = getFontMetrics(fontFor(SimpleTextAttributes.REGULAR_ATTRIBUTES));
        int baseline = in.top + (h + base.getAscent() - base.getDescent()) / 2;
        for (int i = 0; i < texts.size(); i++) {
            SimpleTextAttributes a = attributes.get(i);
            g.setFont(fontFor(a));
            g.setColor(selected || a.getFgColor() == null ? getForeground() : a.getFgColor());
            g.drawString(texts.get(i), x, baseline);
            x += g.getFontMetrics().stringWidth(texts.get(i));
        }
    }

    /** The appended text, fragment after fragment. */
    @Override public String toString() { return String.join("", texts); }
}
