// Stand-in of the IntelliJ Platform's EditorFactory.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;

public final class EditorFactory {
    /**
     * This is a fixed singleton, whereas IntelliJ's is an application service.
     */
    private static final EditorFactory INSTANCE = new EditorFactory();
    private final EditorEventMulticaster multicaster = new EditorEventMulticaster();

    public static EditorFactory getInstance() { return INSTANCE; }

    public EditorEventMulticaster getEventMulticaster() { return multicaster; }
}
