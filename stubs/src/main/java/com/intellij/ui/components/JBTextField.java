// Stand-in of the IntelliJ Platform's JBTextField: a Swing text field that draws its empty text while blank.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import java.awt.Graphics;
import javax.swing.JTextField;

public class JBTextField extends JTextField {
    private final StatusText emptyText = new StatusText(this);

    public JBTextField() { super(); }
    public JBTextField(int columns) { super(columns); }

    public StatusText getEmptyText() { return emptyText; }

    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty()) emptyText.paint(g);
    }
}
