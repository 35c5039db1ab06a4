// Stand-in of the IntelliJ Platform's PropertiesComponent: string values per application and per project, saved as
// the other persistent services are (ServiceContainer).
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@State(name = "PropertiesComponent", storages = @Storage("properties.xml"))
public final class PropertiesComponent implements PersistentStateComponent<HashMap<String, String>> {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static PropertiesComponent getInstance() {
        return ApplicationManager.getApplication().getService(PropertiesComponent.class);
    }

    public static PropertiesComponent getInstance(Project project) {
        return project.getService(PropertiesComponent.class);
    }

    /**
     * Holds only strings, while the platform class also has typed getters such as getBoolean and
     * getInt, plus isValueSet and unsetValue.
     */
    public String getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        if (value == null) values.remove(name); else values.put(name, value);
    }

    @Override public HashMap<String, String> getState() { return new HashMap<>(values); }

    @Override public void loadState(HashMap<String, String> state) { values.putAll(state); }
}
