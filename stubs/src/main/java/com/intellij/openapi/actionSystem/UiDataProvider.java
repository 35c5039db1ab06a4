// Stand-in of the IntelliJ Platform's UiDataProvider: a component that gives data to actions invoked on it or inside it.
package com.intellij.openapi.actionSystem;

public interface UiDataProvider {
    void uiDataSnapshot(DataSink sink);
}
