// Stand-in of the IntelliJ Platform's Tree: a Swing tree with tooltips from its renderer and an empty text.
package com.intellij.ui.treeStructure;

import com.intellij.util.ui.StatusText;
import java.awt.Graphics;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
    private final StatusText emptyText = new StatusText(this);

    public Tree(TreeModel model) {
        super(model);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public StatusText getEmptyText() { return emptyText; }

    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0) emptyText.paint(g);
    }
}
