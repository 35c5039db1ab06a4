// Stand-in of the IntelliJ Platform's Task: run(indicator) on a pooled thread, then onSuccess (or onCancel /
// onThrowable) on the event thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    protected final Project myProject;
    protected String myTitle;
    protected final boolean myCanBeCancelled;

    protected Task(Project project, String title, boolean canBeCancelled) {
        this.myProject = project;
        this.myTitle = title;
        this.myCanBeCancelled = canBeCancelled;
    }

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() {}

    public void onCancel() {}

    /**
     * Prints to standard error here, whereas the platform's default logs the error through its
     * Logger.
     */
    public void onThrowable(Throwable error) {
        System.err.println("Task \"" + myTitle + "\" failed");
        error.printStackTrace();
    }

    public void queue() { ProgressManager.getInstance().run(this); }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }
    }
}
