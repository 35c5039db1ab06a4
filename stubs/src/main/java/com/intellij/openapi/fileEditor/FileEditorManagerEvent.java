// Stand-in of the IntelliJ Platform's FileEditorManagerEvent: the selected tab changed.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
    private final VirtualFile newFile;

    public FileEditorManagerEvent(VirtualFile oldFile, VirtualFile newFile) {
        this.newFile = newFile;
    }

    public VirtualFile getNewFile() { return newFile; }
}
