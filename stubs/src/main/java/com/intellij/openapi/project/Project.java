// Stand-in of the IntelliJ Platform's Project: a folder opened in the stand-in IDE.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Condition;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
    String getBasePath();

    String getName();

    boolean isDisposed();

    Condition<?> getDisposed();

    MessageBus getMessageBus();

    <T> T getService(Class<T> serviceClass);
}
