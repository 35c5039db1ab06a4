// Stand-in of the IntelliJ Platform's StatusBarWidget: shown by the stand-in IDE's status bar through its presentation.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

public interface StatusBarWidget extends Disposable {
    String ID();

    default void install(StatusBar statusBar) {}

    default WidgetPresentation getPresentation() { return null; }

    @Override default void dispose() {}

    interface WidgetPresentation {
        default String getTooltipText() { return null; }

        default Consumer<MouseEvent> getClickConsumer() { return null; }
    }

    interface TextPresentation extends WidgetPresentation {
        String getText();

        default float getAlignment() { return 0f; }
    }
}
