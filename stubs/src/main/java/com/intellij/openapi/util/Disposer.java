// Stand-in of the IntelliJ Platform's Disposer: a parent/child tree of Disposables; a parent's children go first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
    private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

    private Disposer() {}

    public static void register(Disposable parent, Disposable child) {
        synchronized (children) {
            // A parent that is already disposed disposes the new child at once here, whereas the
            // platform's Disposer.register throws an IncorrectOperationException instead.
            if (disposed.contains(parent)) { dispose(child); return; }
            Disposable old = parents.put(child, parent);
            if (old != null) children.get(old).remove(child);
            children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        }
    }

    public static void dispose(Disposable d) {
        List<Disposable> kids;
        synchronized (children) {
            if (!disposed.add(d)) return;
            kids = children.remove(d);
            Disposable p = parents.remove(d);
            if (p != null && children.containsKey(p)) children.get(p).remove(d);
        }
        if (kids != null) {
            for (int i = kids.size() - 1; i >= 0; i--) {
                synchronized (children) { parents.remove(kids.get(i)); }
                dispose(kids.get(i));
            }
        }
        d.dispose();
    }

    public static boolean isDisposed(Disposable d) {
        synchronized (children) { return disposed.contains(d); }
    }

    public static Disposable newDisposable() {
        // a class, not a lambda: a lambda that captures nothing is one shared object, disposed once for all
        return new Disposable() { @Override public void dispose() {} };
    }

    /**
     * The name is dropped here; the platform's named disposable returns it from toString.
     */
    public static Disposable newDisposable(String name) {
        return newDisposable();
    }
}
