/*
 * Watches the diffs that PortsService publishes for as long as the project is open, and raises a
 * notification for each newly added port whose workspace path matches the project's base path.
 * Protected entries and editor listeners are skipped. Each notification offers Stop and, for
 * browsable entries, Open in browser. A project with no base path gets no subscription.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.FrameworkKind
import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.PortsSettings
import com.selrera.veyra.ports.isBrowsable
import com.selrera.veyra.ports.pageUrl
import com.intellij.ide.BrowserUtil
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import java.io.File

/**
 * Shows a notification when a process started from this project begins listening on a port.
 */
class PortsStartupActivity : ProjectActivity {

    override suspend fun execute(project: Project) {
        val basePath = project.basePath
            ?.let { File(it).path.lowercase().trimEnd('\\', '/') }
            ?: return

        // Registering under the project ends the subscription when the project closes.
        val disposable = Disposer.newDisposable("Port Manager Veyra notifications")
        Disposer.register(project, disposable)

        // The setting is checked on every diff, so turning it on or off takes effect without
        // subscribing again.
        PortsService.get().subscribe(disposable) { _, diff ->
            if (!PortsSettings.get().state.notifyOnStart) return@subscribe

            for (entry in diff.added) {
                val theirs = entry.workspace
                    ?.let { File(it).path.lowercase().trimEnd('\\', '/') }
                // Paths are normalized the same way as in the panel's groupFor. Entries with no
                // workspace never match.
                if (theirs != basePath || entry.protected) continue
                // Editor listeners are skipped.
                if (entry.framework?.kind == FrameworkKind.EDITOR) continue

                // The framework label is preferred over the process name. The notification body is
                // the entry's page URL.
                val what = entry.framework?.label ?: entry.process.name
                val note = NotificationGroupManager.getInstance()
                    .getNotificationGroup(NOTIFICATION_GROUP)
                    .createNotification(
                        "$what is running on port ${entry.port}",
                        pageUrl(entry),
                        NotificationType.INFORMATION,
                    )

                // Expiring actions dismiss the notification once clicked. Stop is always offered
                // and passes the project and entry to confirmAndStop.
                if (isBrowsable(entry)) {
                    note.addAction(NotificationAction.createSimpleExpiring("Open in browser") {
                        BrowserUtil.browse(pageUrl(entry))
                    })
                }
                note.addAction(NotificationAction.createSimpleExpiring("Stop") {
                    confirmAndStop(project, entry)
                })
                note.notify(project)
            }
        }
    }
}
