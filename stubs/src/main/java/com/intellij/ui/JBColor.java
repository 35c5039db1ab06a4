// Stand-in of the IntelliJ Platform's JBColor: the light value on a bright look and feel, the dark value otherwise.
package com.intellij.ui;

import com.intellij.util.ui.UIUtil;
import java.awt.Color;

public class JBColor extends Color {
    public static final JBColor RED = new JBColor(Color.RED, new Color(0xFF5261));
    public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);

    public JBColor(int rgb, int darkRgb) { this(new Color(rgb), new Color(darkRgb)); }

    public JBColor(Color regular, Color dark) { super((isBright() ? regular : dark).getRGB(), true); }

    /** True when the look and feel's panel background is light. */
    public static boolean isBright() {
        Color bg = UIUtil.getPanelBackground();
        return bg == null || (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 >= 128;
    }
}
