// Stand-in IDE's project opening, shared by the IDE window and tests: a folder becomes a project joined as the IDE joins it.
package standin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Projects {
    private Projects() {}

    /**
     * Opens the folder: subscribes the plugin.xml project listeners on the project's bus, registers the tool windows,
     * starts the git HEAD check, then runs the post-startup activities (ProjectActivity.execute) on this thread.
     */
    @SuppressWarnings("unchecked")
    public static Project open(File dir) {
        Plugins.load();
        ProjectImpl project = new ProjectImpl(dir.getAbsolutePath());
        ProjectManager.opened(project);
        try {
            for (Plugins.ListenerEP l : Plugins.PROJECT_LISTENERS) {
                project.getMessageBus().connect(project).subscribe((Topic<Object>) l.topic(), Plugins.create(l.type(), project));
            }
            Plugins.TOOL_WINDOWS.forEach((id, factory) -> ToolWindowManager.getInstance(project).registerToolWindow(id, factory));
            GitWatch.start(project);
            for (Object activity : Plugins.STARTUP_ACTIVITIES) {
                Method execute = activity.getClass().getMethod("execute", Project.class, Continuation.class);
                execute.setAccessible(true);
                execute.invoke(activity, project, new Continuation<Object>() {
                    @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }

                    @Override public void resumeWith(Object result) {
                        if (result != null && result.getClass().getName().equals("kotlin.Result$Failure")) System.err.println(result);
                    }
                });
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return project;
    }

    public static void close(Project project) {
        ProjectManager.closed(project);
        Disposer.dispose(project);
    }
}
