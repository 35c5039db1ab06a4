// Stand-in of the IntelliJ Platform's AnActionEvent: the project, a fresh presentation and the invoking component's data.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;

    public AnActionEvent(DataContext dataContext, Presentation presentation, String place, InputEvent inputEvent) {
        this.dataContext = dataContext;
        this.presentation = presentation;
    }

    public Project getProject() { return getData(CommonDataKeys.PROJECT); }

    public <T> T getData(DataKey<T> key) { return key.getData(dataContext); }

    public DataContext getDataContext() { return dataContext; }

    public Presentation getPresentation() { return presentation; }
}
