// Stand-in of the IntelliJ Platform's MessageBus (one per application, one per project).
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus {
    <L> L syncPublisher(Topic<L> topic);

    MessageBusConnection connect();

    MessageBusConnection connect(Disposable parent);
}
