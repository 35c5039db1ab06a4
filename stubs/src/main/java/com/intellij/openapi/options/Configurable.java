// Stand-in of the IntelliJ Platform's Configurable: one page of the Settings dialog.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    void reset();

    default void disposeUIResources() {}
}
