/*
 * Hooks the save pipeline before the document is written, which is why the disk still holds the
 * previous text when it is read here.
 */
package com.selrera.veyra.aura

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.problems.WolfTheProblemSolver

/**
 * Reports every document save to AuraService: the file's path, name, extension and new text,
 * the line count of the file before the save, and whether any open project marks it as a
 * problem file.
 */
class AuraSaveListener : FileDocumentManagerListener {
    override fun beforeDocumentSaving(document: Document) {
        // Documents with no backing file yield null and are skipped.
        val vf = FileDocumentManager.getInstance().getFile(document) ?: return
        // Only local files count, except in unit-test mode.
        val inTest = ApplicationManager.getApplication().isUnitTestMode
        // The enabled setting is checked after the file checks, so a disabled service receives no
        // save events.
        if ((!vf.isInLocalFileSystem && !inTest) || !AuraService.getInstance().settings.enabled) return
        // Line count of the content still on disk, i.e. before this save; null if it can't be read.
        val linesBefore: Int? = runCatching {
            // lines() counts a trailing newline as an extra empty line, so "a\nb\n" gives 3.
            String(vf.contentsToByteArray(), vf.charset).lines().size
        }.getOrNull()
        // any() stops at the first open project that flags the file, and disposed projects are
        // never queried.
        val broken = ProjectManager.getInstance().openProjects.any {
            !it.isDisposed && WolfTheProblemSolver.getInstance(it).isProblemFile(vf)
        }
        AuraService.getInstance().onSave(vf.path, vf.name, vf.extension, document.text, linesBefore, broken)
    }
}
