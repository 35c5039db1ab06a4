// Stand-in of the IntelliJ Platform's TestInputDialog: answers Messages input dialogs in tests.
package com.intellij.openapi.ui;

public interface TestInputDialog {
    String show(String message);

    default String show(String message, InputValidator validator) { return show(message); }
}
