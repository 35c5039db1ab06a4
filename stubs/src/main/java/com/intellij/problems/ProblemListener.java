// Stand-in of the IntelliJ Platform's ProblemListener (project bus).
package com.intellij.problems;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

public interface ProblemListener {
    Topic<ProblemListener> TOPIC = Topic.create("problems", ProblemListener.class);

    default void problemsAppeared(VirtualFile file) {}

    default void problemsDisappeared(VirtualFile file) {}
}
