// Stand-in of the IntelliJ Platform's JBPopup: its content in an undecorated window that closes on Escape,
// on a choice or when it loses focus.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class JBPopup {
    private final JComponent content;
    private final JComponent preferredFocus;
    private JDialog window;

    public JBPopup(JComponent content, JComponent preferredFocus) {
        this.content = content;
        this.preferredFocus = preferredFocus;
    }

    public void cancel() {
        if (window != null) window.dispose();
        window = null;
    }

    public void showCenteredInCurrentWindow(Project project) { show(null); }

    /** Shows the popup under the focused component, or centred when nothing has the focus. */
    public void showInBestPositionFor(DataContext dataContext) {
        show(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    private void show(Component near) {
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        JDialog w = new JDialog(owner);
        w.setUndecorated(true);
        w.setContentPane(content);
        w.pack();
        if (near != null && near.isShowing()) {
            Point p = near.getLocationOnScreen();
            w.setLocation(p.x, p.y + near.getHeight());
        } else {
            w.setLocationRelativeTo(owner);
        }
        w.addWindowListener(new WindowAdapter() {
            @Override public void windowDeactivated(WindowEvent e) { if (window == w) cancel(); }
        });
        window = w;
        w.setVisible(true);
        if (preferredFocus != null) preferredFocus.requestFocusInWindow();
    }
}
