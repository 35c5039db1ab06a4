// Stand-in of the IntelliJ Platform's JBFont: a Font with asBold().
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
    public JBFont(Font font) { super(font); }

    public JBFont asBold() { return new JBFont(deriveFont(Font.BOLD)); }
}
