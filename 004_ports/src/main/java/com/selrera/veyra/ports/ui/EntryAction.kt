/*
 * Base class for entry actions. Updates run on a background thread, and the action is enabled only
 * when the data context carries an entry that enabledFor accepts.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortEntry
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/** Base for actions that operate on the [PORT_ENTRY] under the cursor. */
abstract class EntryAction : AnAction(), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    protected fun entry(e: AnActionEvent): PortEntry? = e.getData(PORT_ENTRY)

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = entry(e)?.let(::enabledFor) ?: false
    }

    /**
     * Subclasses override this to narrow enablement; the default allows every entry.
     */
    open fun enabledFor(entry: PortEntry): Boolean = true
}
