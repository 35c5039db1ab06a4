// Stand-in of the IntelliJ Platform's ProjectManager: the projects open in the stand-in IDE.
package com.intellij.openapi.project;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private static final CopyOnWriteArrayList<Project> open = new CopyOnWriteArrayList<>();

    private ProjectManager() {}

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return open.toArray(new Project[0]);
    }

    /** Stand-in call: a project was opened. */
    public static void opened(Project project) {
        open.addIfAbsent(project);
    }

    /** Stand-in call: a project was closed. */
    public static void closed(Project project) {
        open.remove(project);
    }
}
