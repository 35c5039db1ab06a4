// Stand-in of the IntelliJ Platform's WolfTheProblemSolver: the files of a project marked as having problems
// (the stand-in IDE's Code menu marks and clears them), each change published to ProblemListener.
package com.intellij.problems;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WolfTheProblemSolver {
    private final Project project;
    private final Set<VirtualFile> problemFiles = ConcurrentHashMap.newKeySet();

    public WolfTheProblemSolver(Project project) { this.project = project; }

    public static WolfTheProblemSolver getInstance(Project project) {
        return project.getService(WolfTheProblemSolver.class);
    }

    public boolean isProblemFile(VirtualFile file) { return problemFiles.contains(file); }

    /** Stand-in: the file now has problems. */
    public void reportProblems(VirtualFile file) {
        if (problemFiles.add(file)) project.getMessageBus().syncPublisher(ProblemListener.TOPIC).problemsAppeared(file);
    }

    /** Stand-in: the file's problems are gone. */
    public void clearProblems(VirtualFile file) {
        if (problemFiles.remove(file)) project.getMessageBus().syncPublisher(ProblemListener.TOPIC).problemsDisappeared(file);
    }
}
