// Stand-in of the IntelliJ Platform's NotificationGroup.
package com.intellij.notification;

public class NotificationGroup {
    /**
     * Only the id is kept; IntelliJ's group also has a display type.
     */
    private final String id;

    public NotificationGroup(String id) { this.id = id; }

    public Notification createNotification(String content, NotificationType type) {
        return new Notification(id, "", content, type);
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(id, title, content, type);
    }
}
