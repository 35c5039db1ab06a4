// Stand-in of the IntelliJ Platform's ToolWindowFactory (the toolWindow extension's factoryClass).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);
}
