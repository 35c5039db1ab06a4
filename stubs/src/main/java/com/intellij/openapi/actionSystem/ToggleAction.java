// Stand-in of the IntelliJ Platform's ToggleAction: an on/off action; performing it flips isSelected.
package com.intellij.openapi.actionSystem;

public abstract class ToggleAction extends AnAction {
    public ToggleAction() {}

    public ToggleAction(String text) { super(text); }

    public abstract boolean isSelected(AnActionEvent e);

    public abstract void setSelected(AnActionEvent e, boolean state);

    @Override public void actionPerformed(AnActionEvent e) { setSelected(e, !isSelected(e)); }
}
