/*
 * Copies the selected entry's page address to the clipboard, then confirms with a notification
 * showing that same address.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.pageUrl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection

class CopyAddressAction : EntryAction() {
    override fun actionPerformed(e: AnActionEvent) {
        // Does nothing when the context holds no entry.
        val entry = entry(e) ?: return
        CopyPasteManager.getInstance().setContents(StringSelection(pageUrl(entry)))
        notify(e.project, "Copied ${pageUrl(entry)}")
    }
}
