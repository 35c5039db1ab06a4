// Stand-in of the IntelliJ Platform's Disposable: something that releases what it holds when disposed.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
