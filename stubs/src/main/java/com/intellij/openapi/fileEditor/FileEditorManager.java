// Stand-in of the IntelliJ Platform's FileEditorManager: the model of a project's open editor tabs.
// Opening, selecting and closing publish FileEditorManagerListener events on the project bus.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public final class FileEditorManager {
    private final Project project;
    private final List<VirtualFile> open = new ArrayList<>();
    private VirtualFile selected;

    public FileEditorManager(Project project) { this.project = project; }

    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    /** Opens the file in a tab (or finds its tab) and selects it. */
    public void openFile(VirtualFile file, boolean focusEditor) {
        boolean added;
        synchronized (this) {
            added = !open.contains(file);
            if (added) open.add(file);
        }
        if (added) publisher().fileOpened(this, file);
        select(file);
    }

    public synchronized boolean isFileOpen(VirtualFile file) { return open.contains(file); }

    public synchronized VirtualFile[] getSelectedFiles() {
        return selected == null ? new VirtualFile[0] : new VirtualFile[]{selected};
    }

    /** Stand-in: the user switched to this tab. */
    public void select(VirtualFile file) {
        VirtualFile old;
        synchronized (this) {
            if (!open.contains(file) || file.equals(selected)) return;
            old = selected;
            selected = file;
        }
        publisher().selectionChanged(new FileEditorManagerEvent(old, file));
    }

    /** Stand-in: the user closed this tab; the next open one becomes selected. */
    public void close(VirtualFile file) {
        VirtualFile old, next;
        synchronized (this) {
            int i = open.indexOf(file);
            if (i < 0) return;
            open.remove(i);
            old = selected;
            if (file.equals(selected)) selected = open.isEmpty() ? null : open.get(Math.min(i, open.size() - 1));
            next = selected;
        }
        publisher().fileClosed(this, file);
        if (old != next) publisher().selectionChanged(new FileEditorManagerEvent(old, next));
    }

    private FileEditorManagerListener publisher() {
        return project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
    }
}
