// Stand-in of the IntelliJ Platform's SimpleTextAttributes: a font style and a colour for one text fragment.
package com.intellij.ui;

import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import java.awt.Color;
import java.awt.Font;

public final class SimpleTextAttributes {
    public static final int STYLE_PLAIN = Font.PLAIN;
    public static final int STYLE_BOLD = Font.BOLD;
    /**
     * In the platform, 2 is STYLE_ITALIC (Font.ITALIC); this stub has no italic, and getFontStyle
     * masks this bit away, so only the size shrinks.
     */
    public static final int STYLE_SMALLER = 2;

    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
    public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
    public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, UIUtil.getContextHelpForeground());
    public static final SimpleTextAttributes GRAYED_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, UIUtil.getContextHelpForeground());
    public static final SimpleTextAttributes GRAYED_SMALL_ATTRIBUTES = new SimpleTextAttributes(STYLE_SMALLER, UIUtil.getContextHelpForeground());
    public static final SimpleTextAttributes LINK_PLAIN_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, JBUI.CurrentTheme.Link.Foreground.ENABLED);

    private final int style;
    private final Color fgColor;

    /** A null colour means the component's own foreground. */
    public SimpleTextAttributes(int style, Color fgColor) {
        this.style = style;
        this.fgColor = fgColor;
    }

    public Color getFgColor() { return fgColor; }

    /** The java.awt.Font style (plain, bold). */
    public int getFontStyle() { return style & STYLE_BOLD; }

    public boolean isSmaller() { return (style & STYLE_SMALLER) != 0; }
}
