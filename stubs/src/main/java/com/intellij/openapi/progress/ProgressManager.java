// Stand-in of the IntelliJ Platform's ProgressManager: runs tasks on a pooled thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;

public final class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();

    public static ProgressManager getInstance() { return INSTANCE; }

    public void run(Task task) {
        Application app = ApplicationManager.getApplication();
        ProgressIndicator indicator = new ProgressIndicator();
        // Runs every task on a pooled thread with no progress shown, unlike the platform, which
        // displays the task's progress.
        app.executeOnPooledThread(() -> {
            Throwable error = null;
            try {
                task.run(indicator);
            } catch (Throwable t) {
                error = t;
            }
            Throwable e = error;
            app.invokeLater(() -> {
                if (e instanceof ProcessCanceledException || (e == null && indicator.isCanceled())) task.onCancel();
                else if (e != null) task.onThrowable(e);
                else task.onSuccess();
            });
        });
    }
}
