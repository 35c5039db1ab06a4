// Stand-in of the IntelliJ Platform's ProjectView: refresh() redraws the stand-in IDE's Project view.
package com.intellij.ide.projectView;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.SwingUtilities;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectView {
    private static final Map<Project, ProjectView> VIEWS = new ConcurrentHashMap<>();
    /** Set by the IDE window: redraws the tree. */
    public volatile Runnable onRefresh;

    public static ProjectView getInstance(Project project) {
        return VIEWS.computeIfAbsent(project, p -> {
            Disposer.register(p, () -> VIEWS.remove(p));
            return new ProjectView();
        });
    }

    public void refresh() {
        Runnable r = onRefresh;
        if (r != null) SwingUtilities.invokeLater(r);
    }
}
