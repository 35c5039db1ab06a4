// Stand-in of the IntelliJ Platform's UIUtil: fonts and colours read from the Swing look and feel.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;
import javax.swing.UIManager;

public final class UIUtil {
    private UIUtil() {}

    public static Font getLabelFont() { return UIManager.getFont("Label.font"); }

    public static Color getLabelForeground() { return UIManager.getColor("Label.foreground"); }

    public static Color getPanelBackground() { return UIManager.getColor("Panel.background"); }

    public static Color getContextHelpForeground() { return Color.GRAY; }
}
