// Stand-in of the IntelliJ Platform's DataContext: the data an action was invoked with, by key name.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);
}
