// Stand-in of the IntelliJ Platform's ProjectTaskManager: only its build Result is used.
package com.intellij.task;

public abstract class ProjectTaskManager {
    public interface Result {
        boolean isAborted();

        boolean hasErrors();

        /** The plug-ins read it as the property `hasErrors`. */
        default boolean getHasErrors() { return hasErrors(); }
    }
}
