// Stand-in of the IntelliJ Platform's AnAction: update(e) before it is shown or performed, actionPerformed(e) when chosen.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation template = new Presentation();

    public AnAction() {}

    public AnAction(Icon icon) { template.setIcon(icon); }

    public AnAction(String text) { template.setText(text); }

    public final Presentation getTemplatePresentation() { return template; }

    public String getTemplateText() { return template.getText(); }

    public void update(AnActionEvent e) {}

    public abstract void actionPerformed(AnActionEvent e);

    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
}
