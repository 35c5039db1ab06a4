// Stand-in of the IntelliJ Platform's PersistentStateComponent (state held by its owner; the stand-in IDE saves it, see ServiceContainer).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
