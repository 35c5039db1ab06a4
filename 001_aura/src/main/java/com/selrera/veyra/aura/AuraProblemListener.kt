/*
 * Relays the IDE's per-file problem events for one project to the application-wide AuraService,
 * keyed by file path. Appearance sends only the path. Disappearance also sends the file name and
 * whether an editor tab still shows the file.
 */
package com.selrera.veyra.aura

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.problems.ProblemListener

/**
 * Forwards problem highlighting changes for files of one project to AuraService.
 * When problems disappear, it also reports whether the file is still open in an editor.
 */
class AuraProblemListener(private val project: Project) : ProblemListener {
    override fun problemsAppeared(file: VirtualFile) {
        AuraService.getInstance().problemsAppeared(file.path)
    }

    override fun problemsDisappeared(file: VirtualFile) {
        // Skip while the project is closing.
        if (project.isDisposed) return
        // The same path string that problemsAppeared reports, so both calls for a file use one
        // key.
        val path = file.path
        // Passes whether the file is still open in an editor tab.
        AuraService.getInstance().problemsDisappeared(path, file.name, FileEditorManager.getInstance(project).isFileOpen(file))
    }
}
