// Stand-in of the IntelliJ Platform's DoubleClickListener: calls onDoubleClick on a left-button double click.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

public abstract class DoubleClickListener {
    protected abstract boolean onDoubleClick(MouseEvent event);

    public void installOn(Component c) {
        c.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && onDoubleClick(e)) e.consume();
            }
        });
    }
}
