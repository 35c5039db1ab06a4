// Stand-in of the IntelliJ Platform's DataSink: where a UiDataProvider puts its data (`sink[KEY] = value` in Kotlin).
package com.intellij.openapi.actionSystem;

public interface DataSink {
    <T> void set(DataKey<T> key, T data);
}
