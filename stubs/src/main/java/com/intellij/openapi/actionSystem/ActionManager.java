// Stand-in of the IntelliJ Platform's ActionManager: actions by id (from plugin.xml), toolbars, and the stand-in IDE's
// menu building: every action is updated before it is shown or performed, with the data of the component it is invoked on.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import standin.Plugins;

import javax.swing.*;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() {
        Plugins.load();
        return INSTANCE;
    }

    public AnAction getAction(String id) { return actions.get(id); }

    public void registerAction(String id, AnAction action) { actions.put(id, action); }

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        return new ActionToolbar(place, group, horizontal);
    }

    /** The data of the component an action is invoked on: the nearest UiDataProviders first, then the project and its current file. */
    public static DataContext dataContext(Component c) {
        Map<String, Object> data = new HashMap<>();
        DataSink sink = new DataSink() {
            @Override public <T> void set(DataKey<T> key, T value) { if (value != null) data.putIfAbsent(key.getName(), value); }
        };
        Project project = null;
        for (Component x = c; x != null; x = x instanceof JPopupMenu m ? m.getInvoker() : x.getParent()) {
            if (x instanceof UiDataProvider p) p.uiDataSnapshot(sink);
            if (project == null && x instanceof JComponent j && j.getClientProperty(Project.class) instanceof Project p) project = p;
        }
        if (project == null) {
            Project[] open = ProjectManager.getInstance().getOpenProjects();
            if (open.length > 0) project = open[0];
        }
        if (project != null) {
            sink.set(CommonDataKeys.PROJECT, project);
            VirtualFile[] selected = FileEditorManager.getInstance(project).getSelectedFiles();
            if (selected.length > 0) sink.set(CommonDataKeys.VIRTUAL_FILE, selected[0]);
        }
        return data::get;
    }

    public static AnActionEvent event(AnAction action, Component c, String place, InputEvent input) {
        AnActionEvent e = new AnActionEvent(dataContext(c), action.getTemplatePresentation().copy(), place, input);
        action.update(e);
        return e;
    }

    /** Updates the action, then performs it if it is enabled and visible. */
    public static void perform(AnAction action, Component c, String place, InputEvent input) {
        AnActionEvent e = event(action, c, place, input);
        if (e.getPresentation().isEnabledAndVisible()) action.actionPerformed(e);
    }

    /** Adds the group's visible children to a JMenu or JPopupMenu, child groups inline. */
    public static void fill(JComponent menu, ActionGroup group, Component c, String place) {
        for (AnAction a : group.getChildren(event(group, c, place, null))) {
            AnActionEvent e = event(a, c, place, null);
            Presentation p = e.getPresentation();
            if (!p.isVisible()) continue;
            if (a instanceof ActionGroup g) { fill(menu, g, c, place); continue; }
            JMenuItem item = a instanceof ToggleAction t ? new JCheckBoxMenuItem(p.getText(), t.isSelected(e)) : new JMenuItem(p.getText());
            item.addActionListener(ev -> perform(a, c, place, null));
            item.setEnabled(p.isEnabled());
            item.setToolTipText(p.getDescription());
            menu.add(item);
        }
    }
}
