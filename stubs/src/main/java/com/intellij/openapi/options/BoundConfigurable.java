// Stand-in of the IntelliJ Platform's BoundConfigurable: builds its DialogPanel once and resets, applies and
// compares through the panel's bindings.
package com.intellij.openapi.options;

import com.intellij.openapi.ui.DialogPanel;
import javax.swing.JComponent;

public abstract class BoundConfigurable implements Configurable {
    private final String displayName;
    private DialogPanel panel;

    protected BoundConfigurable(String displayName) { this.displayName = displayName; }

    public abstract DialogPanel createPanel();

    @Override public String getDisplayName() { return displayName; }

    /** The panel, built on the first call and loaded from its bindings. */
    @Override public JComponent createComponent() {
        if (panel == null) {
            panel = createPanel();
            panel.reset();
        }
        return panel;
    }

    @Override public boolean isModified() { return panel != null && panel.isModified(); }

    @Override public void apply() { if (panel != null) panel.apply(); }

    @Override public void reset() { if (panel != null) panel.reset(); }
}
