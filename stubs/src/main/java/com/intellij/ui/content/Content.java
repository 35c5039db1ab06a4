// Stand-in of the IntelliJ Platform's Content: one tab of a tool window; its disposer goes with the tool window.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public class Content {
    private final JComponent component;
    private final String displayName;
    private boolean closeable = true;
    private Disposable disposer;

    public Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName == null ? "" : displayName;
    }

    public JComponent getComponent() { return component; }
    public String getDisplayName() { return displayName; }
    public boolean isCloseable() { return closeable; }
    public void setCloseable(boolean closeable) { this.closeable = closeable; }
    public Disposable getDisposer() { return disposer; }
    public void setDisposer(Disposable disposer) { this.disposer = disposer; }
}
