// Stand-in of the IntelliJ Platform's service container: each service class made once per application or project,
// a (Project) constructor gets the project; Disposable services are disposed with their owner.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public final class ServiceContainer {
    private final Disposable owner;
    private final Project project;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public ServiceContainer(Disposable owner, Project project) {
        this.owner = owner;
        this.project = project;
    }

    public synchronized <T> T getService(Class<T> type) {
        Object s = services.get(type);
        if (s == null) {
            if (Disposer.isDisposed(owner)) return null;
            s = create(type);
            services.put(type, s);
            if (s instanceof Disposable) Disposer.register(owner, (Disposable) s);
        }
        return type.cast(s);
    }

    private Object create(Class<?> type) {
        try {
            if (project != null) {
                for (Constructor<?> c : type.getDeclaredConstructors()) {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(project.getClass())) {
                        c.setAccessible(true);
                        return c.newInstance(project);
                    }
                }
            }
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Cannot create service " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create service " + type.getName(), e);
        }
    }
}
