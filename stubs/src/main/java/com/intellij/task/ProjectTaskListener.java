// Stand-in of the IntelliJ Platform's ProjectTaskListener (project bus): a build finished.
package com.intellij.task;

import com.intellij.util.messages.Topic;

public interface ProjectTaskListener {
    Topic<ProjectTaskListener> TOPIC = Topic.create("project task events", ProjectTaskListener.class);

    default void finished(ProjectTaskManager.Result result) {}
}
