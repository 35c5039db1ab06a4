// Stand-in of the IntelliJ Platform's EditorEventMulticaster: hears the changes of every document.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EditorEventMulticaster {
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

    public void addDocumentListener(DocumentListener listener, Disposable parent) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    /** Stand-in: called by Document on every change. */
    public void documentChanged(DocumentEvent event) {
        for (DocumentListener l : listeners) l.documentChanged(event);
    }
}
