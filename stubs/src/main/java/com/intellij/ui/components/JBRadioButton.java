// Stand-in of the IntelliJ Platform's JBRadioButton: a plain Swing radio button.
package com.intellij.ui.components;

import javax.swing.JRadioButton;

public class JBRadioButton extends JRadioButton {
    public JBRadioButton(String text) { super(text); }
}
