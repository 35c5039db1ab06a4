// Stand-in of the IntelliJ Platform's ScrollPaneFactory.
package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;
import java.awt.Component;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public final class ScrollPaneFactory {
    private ScrollPaneFactory() {}

    public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
        JScrollPane pane = new JBScrollPane(view);
        if (withoutBorder) pane.setBorder(BorderFactory.createEmptyBorder());
        return pane;
    }
}
