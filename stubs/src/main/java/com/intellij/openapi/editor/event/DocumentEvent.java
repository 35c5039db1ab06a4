// Stand-in of the IntelliJ Platform's DocumentEvent.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

public class DocumentEvent {
    /**
     * Carries only the document, not the offset or old and new fragments of IntelliJ's event.
     */
    private final Document document;

    public DocumentEvent(Document document) { this.document = document; }

    public Document getDocument() { return document; }
}
