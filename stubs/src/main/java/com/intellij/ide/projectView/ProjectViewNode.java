// Stand-in of the IntelliJ Platform's ProjectViewNode: a node of the Project view (the stand-in's nodes hold a VirtualFile).
package com.intellij.ide.projectView;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectViewNode<T> {
    private final Project project;
    private final T value;

    public ProjectViewNode(Project project, T value) {
        this.project = project;
        this.value = value;
    }

    public Project getProject() { return project; }

    public VirtualFile getVirtualFile() { return value instanceof VirtualFile f ? f : null; }
}
