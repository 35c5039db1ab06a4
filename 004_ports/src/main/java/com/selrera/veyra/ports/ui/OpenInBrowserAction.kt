/*
 * Opens the selected entry's page address in the browser; the action is enabled only for entries
 * whose isBrowsable is true.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortEntry
import com.selrera.veyra.ports.isBrowsable
import com.selrera.veyra.ports.pageUrl
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent

class OpenInBrowserAction : EntryAction() {
    override fun enabledFor(entry: PortEntry) = isBrowsable(entry)

    override fun actionPerformed(e: AnActionEvent) {
        // With no entry in the context, nothing opens.
        entry(e)?.let { BrowserUtil.browse(pageUrl(it)) }
    }
}
