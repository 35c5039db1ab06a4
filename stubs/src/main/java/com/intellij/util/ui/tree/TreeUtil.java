// Stand-in of the IntelliJ Platform's TreeUtil: walks a Swing tree's nodes.
package com.intellij.util.ui.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.tree.TreeNode;

public final class TreeUtil {
    private TreeUtil() {}

    public static Traverser treeNodeTraverser(TreeNode root) { return new Traverser(root); }

    /** The nodes under a root (itself included), depth first. */
    public static final class Traverser {
        private final List<TreeNode> nodes = new ArrayList<>();

        Traverser(TreeNode root) { if (root != null) add(root); }

        private void add(TreeNode node) {
            nodes.add(node);
            for (TreeNode child : Collections.list(node.children())) add(child);
        }

        public <T> List<T> filter(Class<T> type) {
            List<T> out = new ArrayList<>();
            for (TreeNode n : nodes) if (type.isInstance(n)) out.add(type.cast(n));
            return out;
        }
    }
}
