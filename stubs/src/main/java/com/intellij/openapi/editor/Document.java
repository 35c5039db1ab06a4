// Stand-in of the IntelliJ Platform's Document: the text of an editor; every change fires its listeners
// and EditorFactory's event multicaster.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Document {
    private final StringBuilder text;
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean modified;

    public Document(CharSequence text) {
        this.text = new StringBuilder(text);
    }

    public synchronized String getText() { return text.toString(); }

    public void insertString(int offset, CharSequence s) { replaceString(offset, offset, s); }

    public void deleteString(int start, int end) { replaceString(start, end, ""); }

    public void replaceString(int start, int end, CharSequence s) {
        synchronized (this) {
            text.replace(start, end, s.toString());
            modified = true;
        }
        DocumentEvent event = new DocumentEvent(this);
        for (DocumentListener l : listeners) l.documentChanged(event);
        EditorFactory.getInstance().getEventMulticaster().documentChanged(event);
    }

    public void addDocumentListener(DocumentListener listener, Disposable parent) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    /** Stand-in: whether the text changed since it was loaded or saved. */
    public boolean isModified() { return modified; }

    /** Stand-in: marks the text as saved. */
    public void setModified(boolean modified) { this.modified = modified; }
}
