// Stand-in of the IntelliJ Platform's DocumentListener.
package com.intellij.openapi.editor.event;

public interface DocumentListener {
    default void documentChanged(DocumentEvent event) {}
}
