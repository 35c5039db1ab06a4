// Stand-in of the IntelliJ Platform's StatusBar: the stand-in IDE's status bar (HOST) implements it.
package com.intellij.openapi.wm;

public interface StatusBar {
    /** Redraws the widget's text and tooltip. */
    void updateWidget(String widgetId);
}
