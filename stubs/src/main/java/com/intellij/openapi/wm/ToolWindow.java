// Stand-in of the IntelliJ Platform's ToolWindow: its factory fills it on first show; the stand-in IDE (HOST) draws it.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.ContentManager;

import javax.swing.SwingUtilities;
import java.util.function.Consumer;

public class ToolWindow {
    /** Set by the stand-in IDE's window: shows the tool window's component. */
    public static volatile Consumer<ToolWindow> HOST;

    private final Project project;
    private final String id;
    private final ToolWindowFactory factory;
    private final Disposable disposable = Disposer.newDisposable();
    private final ContentManager contentManager = new ContentManager(disposable);
    private boolean filled;
    private boolean visible;

    public ToolWindow(Project project, String id, ToolWindowFactory factory) {
        this.project = project;
        this.id = id;
        this.factory = factory;
        Disposer.register(project, disposable);
    }

    public String getId() { return id; }
    public ContentManager getContentManager() { return contentManager; }
    public Disposable getDisposable() { return disposable; }
    public boolean isVisible() { return visible; }

    public void activate(Runnable runnable) { show(runnable); }

    public void show() { show(null); }

    /** On the Swing thread: fills the window on first show, hands it to the IDE window, then runs the runnable. */
    public void show(Runnable runnable) {
        Runnable r = () -> {
            if (!filled) {
                filled = true;
                factory.createToolWindowContent(project, this);
            }
            visible = true;
            Consumer<ToolWindow> host = HOST;
            if (host != null) host.accept(this);
            if (runnable != null) runnable.run();
        };
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }
}
