// Stand-in IDE's plug-in loader: reads every META-INF/plugin.xml on the class path (actions, the extensions the
// stand-in knows, application and project listeners). A class or topic that cannot be loaded fails the load.
package standin;

import com.intellij.ide.projectView.ProjectViewNodeDecorator;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.util.messages.Topic;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.*;

public final class Plugins {
    public record ConfigurableEP(String displayName, Class<?> type, boolean projectLevel) {}
    public record ListenerEP(Class<?> type, Topic<?> topic) {}

    public static final List<URL> FILES = new ArrayList<>();
    public static final Map<String, ToolWindowFactory> TOOL_WINDOWS = new LinkedHashMap<>();
    public static final List<StatusBarWidgetFactory> WIDGET_FACTORIES = new ArrayList<>();
    public static final List<Object> STARTUP_ACTIVITIES = new ArrayList<>();
    public static final List<ConfigurableEP> CONFIGURABLES = new ArrayList<>();
    public static final List<ProjectViewNodeDecorator> DECORATORS = new ArrayList<>();
    public static final List<ListenerEP> PROJECT_LISTENERS = new ArrayList<>();
    private static final List<Runnable> later = new ArrayList<>();
    private static boolean loaded;

    private Plugins() {}

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            Enumeration<URL> urls = loader().getResources("META-INF/plugin.xml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                FILES.add(url);
                try (var in = url.openStream()) {
                    read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
                }
            }
            later.forEach(Runnable::run);
            later.clear();
        } catch (Exception e) {
            throw new IllegalStateException("plugin.xml: " + e.getMessage(), e);
        }
    }

    private static void read(Element plugin) throws Exception {
        for (Element part : children(plugin)) {
            switch (part.getTagName()) {
                case "actions" -> actions(part, null);
                case "extensions" -> { for (Element x : children(part)) extension(x); }
                case "applicationListeners" -> {
                    for (Element l : children(part)) subscribeApp(listener(l));
                }
                case "projectListeners" -> { for (Element l : children(part)) PROJECT_LISTENERS.add(listener(l)); }
                default -> {}
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void subscribeApp(ListenerEP l) throws Exception {
        // Application listeners are created and subscribed while plugin.xml is read. The platform
        // creates them lazily, when their topic first publishes.
        ApplicationManager.getApplication().getMessageBus().connect().subscribe((Topic<Object>) l.topic(), create(l.type(), null));
    }

    private static void extension(Element x) throws Exception {
        switch (x.getTagName()) {
            // Extensions are instantiated eagerly during load, whereas the platform creates
            // extension instances on first use.
            case "toolWindow" -> TOOL_WINDOWS.put(x.getAttribute("id"), (ToolWindowFactory) create(type(x.getAttribute("factoryClass")), null));
            case "statusBarWidgetFactory" -> WIDGET_FACTORIES.add((StatusBarWidgetFactory) create(type(x.getAttribute("implementation")), null));
            case "postStartupActivity" -> STARTUP_ACTIVITIES.add(create(type(x.getAttribute("implementation")), null));
            case "applicationConfigurable", "projectConfigurable" -> CONFIGURABLES.add(new ConfigurableEP(
                x.hasAttribute("displayName") ? x.getAttribute("displayName") : null,
                type(x.getAttribute("instance")), x.getTagName().equals("projectConfigurable")));
            case "notificationGroup" -> NotificationGroupManager.getInstance().register(x.getAttribute("id"));
            case "projectViewNodeDecorator" -> DECORATORS.add((ProjectViewNodeDecorator) create(type(x.getAttribute("implementation")), null));
            // Extension tags other than those handled above are skipped without any message.
            default -> {}
        }
    }

    private static ListenerEP listener(Element l) throws Exception {
        Class<?> topicClass = type(l.getAttribute("topic"));
        for (Field f : topicClass.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Topic.class) {
                f.setAccessible(true);
                return new ListenerEP(type(l.getAttribute("class")), (Topic<?>) f.get(null));
            }
        }
        throw new IllegalStateException("no Topic field in " + topicClass.getName());
    }

    private static void actions(Element parent, DefaultActionGroup group) throws Exception {
        ActionManager am = ActionManager.getInstance();
        for (Element x : children(parent)) {
            AnAction action;
            switch (x.getTagName()) {
                case "action" -> action = (AnAction) create(type(x.getAttribute("class")), null);
                case "group" -> {
                    DefaultActionGroup g = new DefaultActionGroup();
                    actions(x, g);
                    action = g;
                }
                default -> { continue; }
            }
            Presentation p = action.getTemplatePresentation();
            if (x.hasAttribute("text")) p.setText(x.getAttribute("text"));
            if (x.hasAttribute("description")) p.setDescription(x.getAttribute("description"));
            if (x.hasAttribute("id")) am.registerAction(x.getAttribute("id"), action);
            if (group != null) group.add(action);
            for (Element add : children(x)) {
                // Additions to a group are deferred until all plugin.xml files are read, so the
                // target group may come from a later file. Any anchor or relative-to-action
                // attribute is ignored and the action is always appended at the end.
                if (add.getTagName().equals("add-to-group")) later.add(() -> group(add.getAttribute("group-id")).add(action));
            }
        }
    }

    /** A group by id; the IDE's own groups (ToolsMenu, ProjectViewPopupMenu, EditorPopupMenu) are made on first use. */
    public static DefaultActionGroup group(String id) {
        ActionManager am = ActionManager.getInstance();
        // ToolsMenu, ProjectViewPopupMenu and EditorPopupMenu start out as empty groups here. In
        // the platform they already hold the IDE's own actions.
        if (am.getAction(id) == null) am.registerAction(id, new DefaultActionGroup());
        return (DefaultActionGroup) am.getAction(id);
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) out.add(c);
        return out;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Plugins.class.getClassLoader();
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name.trim(), true, loader());
    }

    /** A new instance: with the project for a (Project) constructor, else without arguments. */
    public static Object create(Class<?> type, Project project) throws Exception {
        Constructor<?> k;
        try {
            k = type.getDeclaredConstructor(Project.class);
        } catch (NoSuchMethodException e) {
            k = type.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        }
        k.setAccessible(true);
        return k.newInstance(project);
    }
}
