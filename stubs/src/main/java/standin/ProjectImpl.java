// Stand-in IDE's own Project: a folder, its message bus and services; disposing it disposes them (Disposer).
package standin;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusImpl;

import java.io.File;

/**
 * Models a project for an absolute folder path with forward slashes; dispose runs Disposer on
 * registered children, the bus among them, before isDisposed turns true.
 */
public final class ProjectImpl implements Project {
    private final String basePath;
    private final String name;
    private final MessageBusImpl bus = new MessageBusImpl();
    private final ServiceContainer services = new ServiceContainer(this, this);
    private volatile boolean disposed;

    public ProjectImpl(String basePath) {
        File dir = new File(basePath).getAbsoluteFile();
        this.basePath = dir.getPath().replace(File.separatorChar, '/');
        this.name = dir.getName();
        Disposer.register(this, bus);
    }

    @Override public String getBasePath() { return basePath; }

    @Override public String getName() { return name; }

    @Override public boolean isDisposed() { return disposed; }

    @Override public Condition<?> getDisposed() { return o -> disposed; }

    @Override public MessageBus getMessageBus() { return bus; }

    @Override public <T> T getService(Class<T> serviceClass) { return services.getService(serviceClass); }

    /** Disposes the children (services, bus connections) first, then marks the project disposed. */
    @Override public void dispose() {
        Disposer.dispose(this);
        disposed = true;
    }

    @Override public String toString() { return "Project " + name; }
}
