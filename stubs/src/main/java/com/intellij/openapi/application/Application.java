// Stand-in of the IntelliJ Platform's Application.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Condition;
import com.intellij.util.messages.MessageBus;

import java.util.concurrent.Future;

public interface Application extends Disposable {
    void invokeLater(Runnable runnable);

    void invokeLater(Runnable runnable, Condition<?> expired);

    Future<?> executeOnPooledThread(Runnable runnable);

    boolean isDispatchThread();

    boolean isUnitTestMode();

    MessageBus getMessageBus();

    <T> T getService(Class<T> serviceClass);
}
