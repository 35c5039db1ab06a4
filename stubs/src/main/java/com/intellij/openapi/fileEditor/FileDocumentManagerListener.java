// Stand-in of the IntelliJ Platform's FileDocumentManagerListener (application bus).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.util.messages.Topic;

public interface FileDocumentManagerListener {
    Topic<FileDocumentManagerListener> TOPIC = Topic.create("Document load, save and reload events", FileDocumentManagerListener.class);

    default void beforeDocumentSaving(Document document) {}
}
