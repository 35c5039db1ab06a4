// Stand-in of the IntelliJ Platform's DataKey: a named, typed key of an action's data.
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataKey<T> {
    private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();
    private final String name;

    private DataKey(String name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public static <T> DataKey<T> create(String name) {
        return (DataKey<T>) KEYS.computeIfAbsent(name, DataKey::new);
    }

    public String getName() { return name; }

    @SuppressWarnings("unchecked")
    public T getData(DataContext context) { return (T) context.getData(name); }

    @Override public String toString() { return name; }
}
