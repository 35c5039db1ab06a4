// Stand-in of the IntelliJ Platform's DataContext: the data an action was invoked with, by key name.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);

    default <T> T getData(DataKey<T> key) { return key.getData(this); }
}
