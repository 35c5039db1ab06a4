// Stand-in of the IntelliJ Platform's DumbAwareAction.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    public DumbAwareAction() {}

    public DumbAwareAction(String text) { super(text); }
}
