/*
 * Shared pieces for the UI: the sparkle icon, loaded through AuraService's class, the tool window
 * id that reveal looks up, and notify, which posts an information notification in the "Aura Veyra"
 * group.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraService
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader

/** Shared icon, tool window id and notification helper. */
val SPARKLE = IconLoader.getIcon("/icons/aura.svg", AuraService::class.java)

const val TOOL_WINDOW = "Aura"

/**
 * project may be null; it is passed straight through to the notification.
 */
fun notify(project: Project?, text: String) {
    NotificationGroupManager.getInstance()
        .getNotificationGroup("Aura Veyra")
        .createNotification(text, NotificationType.INFORMATION)
        .notify(project)
}
