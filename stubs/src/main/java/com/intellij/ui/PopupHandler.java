// Stand-in of the IntelliJ Platform's PopupHandler: a right-click shows an action group as a popup menu, its actions
// updated with the data of the clicked component (a tree first selects the row under the mouse).
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;

import javax.swing.*;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class PopupHandler extends MouseAdapter {
    public abstract void invokePopup(Component comp, int x, int y);

    @Override public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) invokePopup(e.getComponent(), e.getX(), e.getY()); }

    @Override public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) invokePopup(e.getComponent(), e.getX(), e.getY()); }

    public static PopupHandler installPopupMenu(JComponent component, String groupId, String place) {
        PopupHandler handler = new PopupHandler() {
            @Override public void invokePopup(Component comp, int x, int y) {
                if (comp instanceof JTree tree) {
                    TreePath path = tree.getPathForLocation(x, y);
                    if (path != null && !tree.isPathSelected(path)) tree.setSelectionPath(path);
                }
                if (!(ActionManager.getInstance().getAction(groupId) instanceof ActionGroup group)) return;
                JPopupMenu menu = new JPopupMenu();
                ActionManager.fill(menu, group, comp, place);
                if (menu.getComponentCount() > 0) menu.show(comp, x, y);
            }
        };
        component.addMouseListener(handler);
        return handler;
    }
}
