/*
 * Shows notifications and stops a process once the user agrees. confirmAndStop turns protected
 * entries away with an info dialog. It then reads the service's cached snapshot to list other
 * ports held by the same PID and asks yes or no. On a background task it stops the process,
 * rescans and reports the result through notify.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.PortEntry
import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.isAlive
import com.selrera.veyra.ports.stopProcess
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

internal const val NOTIFICATION_GROUP = "Port Manager Veyra"
internal const val TOOL_WINDOW_ID = "Ports"

/**
 * Looks the group up by NOTIFICATION_GROUP on every call; the type is informational unless one is
 * given.
 */
fun notify(project: Project?, text: String, type: NotificationType = NotificationType.INFORMATION) {
    NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
        .createNotification(text, type).notify(project)
}

/**
 * E.g. a framework labelled X on process node, port 3000, gives "X (node) on port 3000"; with no
 * framework it gives "node on port 3000".
 */
private fun describe(entry: PortEntry): String =
    "${entry.framework?.label?.let { "$it (${entry.process.name})" } ?: entry.process.name} on port ${entry.port}"

/** Asks for confirmation, then stops the process behind [entry] in the background. */
fun confirmAndStop(project: Project?, entry: PortEntry) {
    if (entry.protected) {
        // owned only picks which reason the dialog gives; in both cases the method returns before
        // anything is stopped.
        val why = if (entry.process.owned) "an editor or IDE" else "a system service or another user's program"
        Messages.showInfoMessage(
            project,
            "${describe(entry)} is $why, so Port Manager Veyra won't stop it.",
            "Can't Stop This Program",
        )
        return
    }

    val snap = PortsService.get().snapshot
    // Empty when no snapshot exists yet; for a PID listening on 3000 and 3001, stopping 3000 lists
    // 3001.
    val others = snap?.byPid?.get(entry.pid).orEmpty().filter { it.port != entry.port }.map { it.port }
    val alsoFrees = if (others.isEmpty()) "" else
        "\n\nThis also frees port${if (others.size > 1) "s" else ""} ${others.joinToString(", ")}."

    val choice = Messages.showYesNoDialog(
        project,
        "Stop ${describe(entry)}? (PID ${entry.pid})$alsoFrees",
        "Stop Program",
        "Stop",
        "Cancel",
        Messages.getWarningIcon(),
    )
    if (choice != Messages.YES) return

    object : Task.Backgroundable(project, "Stopping ${entry.process.name}", false) {
        override fun run(indicator: ProgressIndicator) {
            // An exception from stopProcess counts as false, so the liveness check still decides;
            // a PID that is already gone also counts as stopped.
            val stopped = runCatching { stopProcess(entry.pid) }.getOrDefault(false) || !isAlive(entry.pid)
            PortsService.get().refreshNow(true)
            if (stopped) {
                notify(project, "Stopped ${describe(entry)}. Port ${entry.port} is free.")
            } else {
                notify(
                    project,
                    "Couldn't stop ${describe(entry)}. It may need administrator rights.",
                    NotificationType.WARNING,
                )
            }
        }
    }.queue()
}
