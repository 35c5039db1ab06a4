// Stand-in of the IntelliJ Platform's JBCheckBox: a plain Swing check box.
package com.intellij.ui.components;

import javax.swing.JCheckBox;

public class JBCheckBox extends JCheckBox {
    public JBCheckBox() { super(); }
    public JBCheckBox(String text) { super(text); }
    public JBCheckBox(String text, boolean selected) { super(text, selected); }
}
