// Stand-in of the IntelliJ Platform's Notification: notify() prints it and puts it in the IDE's notification list
// (SHOWN) until it expires.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    /** The notification list, oldest first. */
    public static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();
    /** Run whenever SHOWN changes (the IDE window redraws its list). */
    public static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<AnAction> actions = new ArrayList<>();
    private Project project;
    private boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.type = type;
    }

    public String getGroupId() { return groupId; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public NotificationType getType() { return type; }
    public List<AnAction> getActions() { return actions; }
    public Project getProject() { return project; }
    public boolean isExpired() { return expired; }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public void notify(Project project) {
        this.project = project;
        System.out.println("[Notification] " + (title.isEmpty() ? "" : title + ": ") + content);
        SHOWN.add(this);
        LISTENERS.forEach(Runnable::run);
    }

    public void expire() {
        expired = true;
        if (SHOWN.remove(this)) LISTENERS.forEach(Runnable::run);
    }
}
