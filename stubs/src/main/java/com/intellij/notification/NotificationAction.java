// Stand-in of the IntelliJ Platform's NotificationAction: a link of a notification; an expiring one removes it when clicked.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

public abstract class NotificationAction extends DumbAwareAction {
    public NotificationAction(String text) { super(text); }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);

    @Override public void actionPerformed(AnActionEvent e) { actionPerformed(e, null); }

    public static NotificationAction createSimpleExpiring(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override public void actionPerformed(AnActionEvent e, Notification notification) {
                action.run();
                if (notification != null) notification.expire();
            }
        };
    }
}
