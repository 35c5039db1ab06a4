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

    private final String title;
    private final String content;
    private final List<AnAction> actions = new ArrayList<>();
    private boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
    }

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public List<AnAction> getActions() { return actions; }
    public boolean isExpired() { return expired; }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public void notify(Project project) {
        System.out.println("[Notification] " + (title.isEmpty() ? "" : title + ": ") + content);
        SHOWN.add(this);
        LISTENERS.forEach(Runnable::run);
    }

    public void expire() {
        expired = true;
        if (SHOWN.remove(this)) LISTENERS.forEach(Runnable::run);
    }
}
