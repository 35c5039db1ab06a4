// Stand-in of the IntelliJ Platform's JBPopupFactory: makes list chooser popups.
package com.intellij.openapi.ui.popup;

import java.util.List;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() { return INSTANCE; }

    public <T> IPopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
        return new IPopupChooserBuilder<>(items);
    }
}
