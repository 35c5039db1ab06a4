// Stand-in of the IntelliJ Platform's ActionToolbar: a row of buttons (toggle buttons for ToggleActions), refreshed with
// update() twice a second while showing; the target component gives the actions their data.
package com.intellij.openapi.actionSystem;

import javax.swing.*;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActionToolbar {
    private final String place;
    private final Map<AnAction, AbstractButton> buttons = new LinkedHashMap<>();
    private final Timer timer = new Timer(500, e -> refresh());
    private JComponent target;
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0)) {
        @Override public void addNotify() { super.addNotify(); refresh(); timer.start(); }
        @Override public void removeNotify() { timer.stop(); super.removeNotify(); }
    };

    /**
     * The horizontal flag is ignored: the panel is always a left-aligned row, while IntelliJ lays
     * out a vertical toolbar when it is false.
     */
    public ActionToolbar(String place, ActionGroup group, boolean horizontal) {
        this.place = place;
        add(group);
    }

    private void add(ActionGroup group) {
        // Children are read once, with a null event, while IntelliJ's toolbar reads the group's
        // children again on updates.
        for (AnAction a : group.getChildren(null)) {
            AbstractButton b = a instanceof ToggleAction ? new JToggleButton() : new JButton();
            b.setFocusable(false);
            b.addActionListener(e -> { ActionManager.perform(a, context(), place, null); refresh(); });
            buttons.put(a, b);
            panel.add(b);
        }
    }

    private JComponent context() { return target != null ? target : panel; }

    /** Runs update() of every button's action and shows the result. */
    public void refresh() {
        buttons.forEach((a, b) -> {
            AnActionEvent e = ActionManager.event(a, context(), place, null);
            Presentation p = e.getPresentation();
            b.setText(p.getText() == null || p.getIcon() != null && p.getText().isEmpty() ? null : p.getText());
            if (b.getText() == null) b.setIcon(p.getIcon());
            b.setToolTipText(p.getDescription() != null ? p.getDescription() : p.getText());
            b.setEnabled(p.isEnabled());
            b.setVisible(p.isVisible());
            if (a instanceof ToggleAction t) b.setSelected(t.isSelected(e));
        });
    }

    public JComponent getComponent() { return panel; }

    public JComponent getTargetComponent() { return target; }

    public void setTargetComponent(JComponent target) { this.target = target; }
}
