// Stand-in of the IntelliJ Platform's ActionGroup: an action holding child actions, shown inline.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
    public ActionGroup() {}

    public abstract AnAction[] getChildren(AnActionEvent e);

    @Override public void actionPerformed(AnActionEvent e) {}
}
