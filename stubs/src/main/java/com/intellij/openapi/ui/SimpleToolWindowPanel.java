// Stand-in of the IntelliJ Platform's SimpleToolWindowPanel: a content component with a toolbar on top
// (vertical) or on the left.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SimpleToolWindowPanel extends JPanel {
    private final boolean vertical;
    private JComponent content;
    private JComponent toolbar;

    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
        this.vertical = vertical;
    }

    public void setContent(JComponent c) {
        if (content != null) remove(content);
        content = c;
        if (c != null) add(c, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public void setToolbar(JComponent c) {
        if (toolbar != null) remove(toolbar);
        toolbar = c;
        if (c != null) add(c, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
        revalidate();
        repaint();
    }
}
