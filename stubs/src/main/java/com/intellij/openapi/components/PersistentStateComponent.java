// Stand-in of the IntelliJ Platform's PersistentStateComponent (state kept in memory by its owner).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
