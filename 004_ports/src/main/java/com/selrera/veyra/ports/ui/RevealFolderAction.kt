/*
 * Menu action for a selected port entry that opens the entry's folder in the system file manager,
 * and is disabled when no folder can be found.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortEntry
import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.io.File

/** Opens the directory the process was running from, or else the folder of its executable. */
class RevealFolderAction : EntryAction() {
    private fun folder(e: PortEntry): File? {
        // Uses cwd first, then the executable's parent directory: path "/usr/bin/node" gives
        // "/usr/bin". It returns null if neither exists or the result is not an existing
        // directory.
        val dir = e.process.cwd ?: e.process.path?.let { File(it).parent } ?: return null
        return File(dir).takeIf { it.isDirectory }
    }

    override fun enabledFor(entry: PortEntry) = folder(entry) != null

    override fun actionPerformed(e: AnActionEvent) {
        val entry = entry(e) ?: return
        // Resolved again here rather than trusting the enabled check, and does nothing if it is
        // null.
        val dir = folder(entry) ?: return
        RevealFileAction.openDirectory(dir)
    }
}
