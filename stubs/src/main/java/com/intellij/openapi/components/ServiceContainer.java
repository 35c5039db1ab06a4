// Stand-in of the IntelliJ Platform's service container: each service class made once per application or project,
// a (Project) constructor gets the project; Disposable services are disposed with their owner. When the stand-in IDE
// has set stateHome, a PersistentStateComponent gets its saved state (XMLDecoder) when it is made, and its state is
// saved (XMLEncoder) under its @State storage file name when the owner is disposed; otherwise state stays in memory.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.*;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public final class ServiceContainer implements Disposable {
    /** The folder of saved state, set by the stand-in IDE; null (tests) keeps all state in memory. */
    public static volatile File stateHome;

    private final Disposable owner;
    private final Project project;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public ServiceContainer(Disposable owner, Project project) {
        this.owner = owner;
        this.project = project;
        Disposer.register(owner, this);
    }

    public synchronized <T> T getService(Class<T> type) {
        Object s = services.get(type);
        if (s == null) {
            if (Disposer.isDisposed(owner)) return null;
            s = create(type);
            load(s);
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

    /** Application state in stateHome/app, a project's in stateHome/projects/NAME-HASH of its path. */
    private File storage(Object service) {
        File home = stateHome;
        State state = service.getClass().getAnnotation(State.class);
        if (home == null || !(service instanceof PersistentStateComponent) || state == null || state.storages().length == 0) return null;
        File dir = project == null ? new File(home, "app")
                : new File(home, "projects/" + project.getName() + "-" + Integer.toHexString(project.getBasePath().hashCode()));
        return new File(dir, state.storages()[0].value());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void load(Object service) {
        File file = storage(service);
        if (file == null || !file.isFile()) return;
        try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null, service.getClass().getClassLoader())) {
            ((PersistentStateComponent) service).loadState(in.readObject());
        } catch (Exception e) {
            System.err.println("Cannot read " + file + ": " + e);
        }
    }

    /** Saves every service's state when the owner (application or project) is disposed. */
    @Override
    public void dispose() {
        Map<Class<?>, Object> all;
        synchronized (this) { all = new HashMap<>(services); }
        for (Object service : all.values()) {
            File file = storage(service);
            if (file == null) continue;
            file.getParentFile().mkdirs();
            try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
                out.writeObject(((PersistentStateComponent<?>) service).getState());
            } catch (IOException e) {
                System.err.println("Cannot save " + file + ": " + e);
            }
        }
    }
}
