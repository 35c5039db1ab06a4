// Stand-in of the IntelliJ Platform's Condition.
package com.intellij.openapi.util;

public interface Condition<T> {
    boolean value(T t);
}
