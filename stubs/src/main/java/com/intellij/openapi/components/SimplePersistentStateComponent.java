// Stand-in of the IntelliJ Platform's SimplePersistentStateComponent: holds one BaseState in memory.
package com.intellij.openapi.components;

public abstract class SimplePersistentStateComponent<T extends BaseState> implements PersistentStateComponent<T> {
    private volatile T state;

    protected SimplePersistentStateComponent(T state) {
        this.state = state;
    }

    @Override
    public final T getState() {
        return state;
    }

    @Override
    public void loadState(T state) {
        this.state = state;
    }
}
