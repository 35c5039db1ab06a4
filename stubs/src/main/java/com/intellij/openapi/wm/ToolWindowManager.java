// Stand-in of the IntelliJ Platform's ToolWindowManager: a project's tool windows by id (registered when the project opens).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> MANAGERS = new ConcurrentHashMap<>();
    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();
    private final Project project;

    private ToolWindowManager(Project project) { this.project = project; }

    public static ToolWindowManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> {
            Disposer.register(p, () -> MANAGERS.remove(p));
            return new ToolWindowManager(p);
        });
    }

    public ToolWindow getToolWindow(String id) { return id == null ? null : windows.get(id); }

    /**
     * An id that is already registered returns its existing window and ignores the new factory,
     * whereas IntelliJ throws on a duplicate id.
     */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        return windows.computeIfAbsent(id, i -> new ToolWindow(project, i, factory));
    }
}
