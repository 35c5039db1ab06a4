// Stand-in of the IntelliJ Platform's JBLabel: a plain Swing label.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
    public JBLabel() { super(); }
    public JBLabel(String text) { super(text); }
    public JBLabel(Icon icon) { super(icon); }
    public JBLabel(String text, Icon icon, int horizontalAlignment) { super(text, icon, horizontalAlignment); }
}
