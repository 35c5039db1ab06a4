// Stand-in of the IntelliJ Platform's StatusBarWidgetFactory (the statusBarWidgetFactory extension).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface StatusBarWidgetFactory {
    String getId();

    String getDisplayName();

    default boolean isAvailable(Project project) { return true; }

    StatusBarWidget createWidget(Project project);

    default boolean canBeEnabledOn(StatusBar statusBar) { return true; }
}
