// Stand-in of the IntelliJ Platform's FileDocumentManager: one Document per file (text read from disk);
// saving publishes beforeDocumentSaving on the application bus for each changed document, then writes it.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.*;

public final class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();
    private final Map<VirtualFile, Document> documents = new HashMap<>();
    private final Map<Document, VirtualFile> files = new IdentityHashMap<>();

    public static FileDocumentManager getInstance() { return INSTANCE; }

    public synchronized Document getDocument(VirtualFile file) {
        Document doc = documents.get(file);
        if (doc == null && !file.isDirectory()) {
            try {
                // Only "\r\n" becomes "\n" here, so a lone "\r" stays in the text, unlike the
                // platform, which turns every line separator into "\n" and writes the file's own
                // separators back on save.
                doc = new Document(new String(file.contentsToByteArray(), file.getCharset()).replace("\r\n", "\n"));
            } catch (IOException e) {
                return null;
            }
            documents.put(file, doc);
            files.put(doc, file);
        }
        return doc;
    }

    public synchronized VirtualFile getFile(Document document) { return files.get(document); }

    public synchronized Document[] getUnsavedDocuments() {
        return files.keySet().stream().filter(Document::isModified).toArray(Document[]::new);
    }

    public void saveAllDocuments() {
        for (Document d : getUnsavedDocuments()) saveDocument(d);
    }

    public void saveDocument(Document document) {
        VirtualFile file = getFile(document);
        if (file == null || !document.isModified() || !file.isInLocalFileSystem()) return;
        ApplicationManager.getApplication().getMessageBus()
                .syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document);
        try {
            Files.writeString(file.toNioPath(), document.getText(), file.getCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        document.setModified(false);
    }
}
