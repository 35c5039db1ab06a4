// Stand-in of the IntelliJ Platform's CustomStatusBarWidget: the status bar shows its component as it is.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface CustomStatusBarWidget extends StatusBarWidget {
    JComponent getComponent();
}
