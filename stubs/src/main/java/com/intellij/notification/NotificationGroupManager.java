// Stand-in of the IntelliJ Platform's NotificationGroupManager: the notificationGroup extensions of every plugin.xml.
package com.intellij.notification;

import standin.Plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() {
        Plugins.load();
        return INSTANCE;
    }

    /** Null when no plugin.xml registers the id. */
    public NotificationGroup getNotificationGroup(String id) { return groups.get(id); }

    public void register(String id) { groups.putIfAbsent(id, new NotificationGroup(id)); }
}
