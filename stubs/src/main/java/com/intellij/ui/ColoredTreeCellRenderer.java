// Stand-in of the IntelliJ Platform's ColoredTreeCellRenderer: a tree renderer drawing appended fragments.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public abstract class ColoredTreeCellRenderer extends SimpleColoredComponent implements TreeCellRenderer {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        clear();
        this.selected = selected;
        setOpaque(selected);
        setFont(tree.getFont());
        setBackground(UIManager.getColor("Tree.selectionBackground"));
        setForeground(selected ? UIManager.getColor("Tree.selectionForeground") : tree.getForeground());
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                                               boolean leaf, int row, boolean hasFocus);
}
