// Stand-in IDE's main window: loads the plug-ins, opens the folder given on the command line as the project and shows
// menus, the Project view, editor tabs, tool windows, the status bar and the notification list. Plain Swing.
package standin;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ProjectViewNodeDecorator;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.*;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.*;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.openapi.Disposable;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.List;

public final class Ide implements StatusBar {
    private final Project project;
    private final JFrame frame = new JFrame();
    private final DefaultMutableTreeNode root;
    private final DefaultTreeModel model;
    private final ProjectTree tree;
    private final JTabbedPane editors = new JTabbedPane();
    private final JSplitPane main;
    private final JPanel toolArea = new JPanel(new BorderLayout());
    private final JLabel toolTitle = new JLabel();
    private final JPanel notes = new JPanel() {
        @Override public Dimension getPreferredSize() { return new Dimension(0, super.getPreferredSize().height); }
    };
    private final JPanel widgetBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 2));
    private final Map<String, StatusBarWidget> widgets = new LinkedHashMap<>();
    private final Map<String, JComponent> widgetViews = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        ServiceContainer.stateHome = new File(System.getProperty("user.home"), ".standin-ide");
        Project project = Projects.open(dir);
        SwingUtilities.invokeLater(() -> new Ide(project));
    }

    private Ide(Project project) {
        this.project = project;
        frame.setTitle(project.getName() + " - " + project.getBasePath() + " - Stand-in IDE");
        frame.getRootPane().putClientProperty(Project.class, project);

        // The tree is built once, when the window opens, and redrawTree only repaints the nodes it
        // already has. Files created or deleted later do not appear in it, unlike the IntelliJ
        // Platform's Project view, which follows file system changes.
        root = node(LocalFileSystem.getInstance().findFileByPath(project.getBasePath()));
        model = new DefaultTreeModel(root);
        tree = new ProjectTree(model);
        ProjectView.getInstance(project).onRefresh = this::redrawTree;

        notes.setLayout(new BoxLayout(notes, BoxLayout.Y_AXIS));
        Notification.LISTENERS.add(() -> SwingUtilities.invokeLater(this::redrawNotes));
        redrawNotes();
        JScrollPane notesPane = new JScrollPane(notes, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        notesPane.setBorder(BorderFactory.createTitledBorder("Notifications"));
        notesPane.setPreferredSize(new Dimension(280, 0));

        JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editors, notesPane);
        center.setResizeWeight(1);
        JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), center);
        top.setDividerLocation(260);
        main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, null);
        main.setResizeWeight(0.55);
        JButton hide = new JButton("Hide");
        hide.addActionListener(e -> main.setBottomComponent(null));
        JPanel header = new JPanel(new BorderLayout());
        header.add(toolTitle, BorderLayout.WEST);
        header.add(hide, BorderLayout.EAST);
        toolArea.add(header, BorderLayout.NORTH);
        ToolWindow.HOST = this::showToolWindow;

        JPanel stripe = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        for (String id : Plugins.TOOL_WINDOWS.keySet()) {
            JButton b = new JButton(id);
            b.addActionListener(e -> toolWindow(id).show());
            stripe.add(b);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(stripe, BorderLayout.WEST);
        south.add(widgetBar, BorderLayout.EAST);

        frame.setJMenuBar(menus());
        frame.add(main, BorderLayout.CENTER);
        frame.add(south, BorderLayout.SOUTH);
        checkWidgets();
        listenToEditors();
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { exit(); }
        });
        frame.setSize(1280, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void exit() {
        Projects.close(project);
        Disposer.dispose(ApplicationManager.getApplication());
        System.exit(0);
    }

    private ToolWindow toolWindow(String id) { return ToolWindowManager.getInstance(project).getToolWindow(id); }

    // ---- Menus

    private JMenuBar menus() {
        JMenuBar bar = new JMenuBar();
        JMenu file = bar.add(new JMenu("File"));
        item(file, "Save All", HostEvents::saveAll).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        item(file, "Exit", this::exit);

        JMenu tools = bar.add(new JMenu("Tools"));
        onOpen(tools, () -> {
            if (ActionManager.getInstance().getAction("ToolsMenu") instanceof ActionGroup g) {
                ActionManager.fill(tools, g, frame.getMostRecentFocusOwner(), "MainMenu");
                tools.addSeparator();
            }
            item(tools, "Settings…", this::settings);
        });

        JMenu build = bar.add(new JMenu("Build"));
        item(build, "Build Project (Succeeded)", () -> HostEvents.build(project, false, false));
        item(build, "Build Project (With Errors)", () -> HostEvents.build(project, true, false));
        item(build, "Build Project (Cancelled)", () -> HostEvents.build(project, false, true));

        JMenu run = bar.add(new JMenu("Run"));
        item(run, "Run Tests (Passed)", () -> HostEvents.runTests(project, "passed"));
        item(run, "Run Tests (Failed)", () -> HostEvents.runTests(project, "failed"));
        item(run, "Run Tests (No Tests)", () -> HostEvents.runTests(project, "empty"));
        item(run, "Run Tests (Stopped)", () -> HostEvents.runTests(project, "stopped"));

        JMenu code = bar.add(new JMenu("Code"));
        onOpen(code, () -> {
            VirtualFile f = currentFile();
            item(code, "Report Problems in Current File", () -> HostEvents.reportProblems(project, f)).setEnabled(f != null);
            item(code, "Clear Problems in Current File", () -> HostEvents.clearProblems(project, f)).setEnabled(f != null);
        });

        JMenu window = bar.add(new JMenu("Window"));
        for (String id : Plugins.TOOL_WINDOWS.keySet()) item(window, id, () -> toolWindow(id).show());
        return bar;
    }

    private static JMenuItem item(JMenu menu, String text, Runnable action) {
        JMenuItem item = menu.add(new JMenuItem(text));
        item.addActionListener(e -> action.run());
        return item;
    }

    /** Rebuilds the menu each time it opens, so its actions are updated first. */
    private static void onOpen(JMenu menu, Runnable fill) {
        fill.run();
        menu.addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) { menu.removeAll(); fill.run(); }
            @Override public void menuDeselected(MenuEvent e) {}
            @Override public void menuCanceled(MenuEvent e) {}
        });
    }

    private VirtualFile currentFile() {
        VirtualFile[] selected = FileEditorManager.getInstance(project).getSelectedFiles();
        return selected.length > 0 ? selected[0] : null;
    }

    // ---- Settings

    private void settings() {
        List<Configurable> pages = new ArrayList<>();
        DefaultListModel<String> names = new DefaultListModel<>();
        JPanel cards = new JPanel(new CardLayout());
        for (Plugins.ConfigurableEP ep : Plugins.CONFIGURABLES) {
            Configurable c;
            try {
                c = (Configurable) Plugins.create(ep.type(), ep.projectLevel() ? project : null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String name = ep.displayName() != null ? ep.displayName() : c.getDisplayName();
            pages.add(c);
            names.addElement(name);
            JComponent component = c.createComponent();
            c.reset();
            cards.add(new JScrollPane(component), name);
        }
        JList<String> list = new JList<>(names);
        list.addListSelectionListener(e -> {
            if (list.getSelectedValue() != null) ((CardLayout) cards.getLayout()).show(cards, list.getSelectedValue());
        });
        list.setSelectedIndex(0);

        JDialog dialog = new JDialog(frame, "Settings", true);
        Runnable apply = () -> {
            for (Configurable c : pages) if (c.isModified()) c.apply();
            checkWidgets();
        };
        JButton ok = new JButton("OK"), cancel = new JButton("Cancel"), applyButton = new JButton("Apply");
        ok.addActionListener(e -> { apply.run(); dialog.dispose(); });
        cancel.addActionListener(e -> dialog.dispose());
        applyButton.addActionListener(e -> apply.run());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(applyButton);
        JScrollPane listPane = new JScrollPane(list);
        listPane.setPreferredSize(new Dimension(180, 0));
        dialog.add(listPane, BorderLayout.WEST);
        dialog.add(cards, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { pages.forEach(Configurable::disposeUIResources); }
        });
        dialog.setSize(760, 520);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    // ---- Project view

    private final class ProjectTree extends JTree implements UiDataProvider {
        ProjectTree(DefaultTreeModel model) {
            super(model);
            ToolTipManager.sharedInstance().registerComponent(this);
            setCellRenderer(new ColoredTreeCellRenderer() {
                @Override public void customizeCellRenderer(JTree t, Object value, boolean selected, boolean expanded,
                                                            boolean leaf, int row, boolean hasFocus) {
                    if (!(((DefaultMutableTreeNode) value).getUserObject() instanceof VirtualFile f)) return;
                    PresentationData data = new PresentationData(f.getName());
                    for (ProjectViewNodeDecorator d : Plugins.DECORATORS) d.decorate(new ProjectViewNode<>(project, f), data);
                    if (data.getColoredText().isEmpty()) append(data.getPresentableText());
                    for (PresentationData.ColoredFragment fr : data.getColoredText()) append(fr.text(), fr.attributes());
                    setToolTipText(data.getTooltip());
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    VirtualFile f = selected();
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && f != null && !f.isDirectory()) {
                        FileEditorManager.getInstance(project).openFile(f, true);
                    }
                }
            });
            PopupHandler.installPopupMenu(this, "ProjectViewPopupMenu", "ProjectViewPopup");
        }

        VirtualFile selected() {
            TreePath path = getSelectionPath();
            return path == null ? null : (VirtualFile) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        }

        @Override public void uiDataSnapshot(DataSink sink) { sink.set(CommonDataKeys.VIRTUAL_FILE, selected()); }
    }

    /** The file tree without hidden folders and target/, folders first. */
    private static DefaultMutableTreeNode node(VirtualFile file) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(file);
        if (file.isDirectory()) {
            List<VirtualFile> kids = new ArrayList<>(List.of(file.getChildren()));
            kids.sort(Comparator.comparing((VirtualFile f) -> !f.isDirectory()).thenComparing(VirtualFile::getName));
            for (VirtualFile k : kids) {
                // Folders whose names start with a dot, and every target folder, are left out of
                // the tree entirely. The platform's Project view can still list such folders, for
                // example excluded ones.
                if (!k.isDirectory() || !(k.getName().startsWith(".") || k.getName().equals("target"))) node.add(node(k));
            }
        }
        return node;
    }

    private void redrawTree() {
        for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) model.nodeChanged((DefaultMutableTreeNode) e.nextElement());
    }

    // ---- Editor tabs

    private final class EditorTab extends JPanel implements UiDataProvider {
        final VirtualFile file;
        final Disposable disposable = Disposer.newDisposable();

        EditorTab(VirtualFile file) {
            super(new BorderLayout());
            this.file = file;
            Disposer.register(project, disposable);
            Image image = image(file);
            if (image != null) {
                add(new JScrollPane(new JLabel(new ImageIcon(image))));
                return;
            }
            // An editor tab is a plain JTextArea kept in step with the Document through the two
            // listeners below. There is no platform Editor or TextEditor behind it, so it has no
            // highlighting, caret model or inspections.
            Document doc = FileDocumentManager.getInstance().getDocument(file);
            JTextArea area = new JTextArea(doc == null ? "" : doc.getText());
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
            area.setEditable(doc != null && file.isWritable());
            add(new JScrollPane(area));
            PopupHandler.installPopupMenu(area, "EditorPopupMenu", "EditorPopup");
            if (doc == null) return;
            boolean[] busy = {false};
            area.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                @Override public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    edit(() -> doc.insertString(e.getOffset(), area.getText().substring(e.getOffset(), e.getOffset() + e.getLength())));
                }
                @Override public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    edit(() -> doc.deleteString(e.getOffset(), e.getOffset() + e.getLength()));
                }
                @Override public void changedUpdate(javax.swing.event.DocumentEvent e) {}

                void edit(Runnable r) {
                    if (busy[0]) return;
                    busy[0] = true;
                    try { r.run(); } finally { busy[0] = false; }
                }
            });
            doc.addDocumentListener(new DocumentListener() {
                @Override public void documentChanged(DocumentEvent event) {
                    if (busy[0]) return;
                    SwingUtilities.invokeLater(() -> {
                        if (area.getText().equals(doc.getText())) return;
                        busy[0] = true;
                        try { area.setText(doc.getText()); } finally { busy[0] = false; }
                    });
                }
            }, disposable);
        }

        @Override public void uiDataSnapshot(DataSink sink) { sink.set(CommonDataKeys.VIRTUAL_FILE, file); }

        /** A file ImageIO can read is shown as the picture, read-only. */
        private static Image image(VirtualFile file) {
            File f = new File(file.getPath());
            try {
                return f.isFile() ? ImageIO.read(f) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }

    private int tabOf(VirtualFile file) {
        for (int i = 0; i < editors.getTabCount(); i++) if (((EditorTab) editors.getComponentAt(i)).file.equals(file)) return i;
        return -1;
    }

    private void listenToEditors() {
        FileEditorManager fem = FileEditorManager.getInstance(project);
        editors.addChangeListener(e -> {
            if (editors.getSelectedComponent() instanceof EditorTab t) fem.select(t.file);
        });
        project.getMessageBus().connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
            @Override public void fileOpened(FileEditorManager source, VirtualFile file) {
                onEdt(() -> {
                    if (tabOf(file) >= 0) return;
                    EditorTab tab = new EditorTab(file);
                    editors.addTab(file.getName(), null, tab, file.getPath());
                    JPanel title = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
                    title.setOpaque(false);
                    title.add(new JLabel(file.getName()));
                    JButton close = new JButton("×");
                    close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
                    close.setContentAreaFilled(false);
                    close.addActionListener(e -> fem.close(file));
                    title.add(close);
                    editors.setTabComponentAt(editors.getTabCount() - 1, title);
                });
            }

            @Override public void fileClosed(FileEditorManager source, VirtualFile file) {
                onEdt(() -> {
                    int i = tabOf(file);
                    if (i < 0) return;
                    Disposer.dispose(((EditorTab) editors.getComponentAt(i)).disposable);
                    editors.removeTabAt(i);
                });
            }

            @Override public void selectionChanged(FileEditorManagerEvent event) {
                onEdt(() -> {
                    int i = event.getNewFile() == null ? -1 : tabOf(event.getNewFile());
                    if (i >= 0) editors.setSelectedIndex(i);
                });
            }
        });
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }

    // ---- Tool windows

    private void showToolWindow(ToolWindow tw) {
        toolTitle.setText(" " + tw.getId());
        // Only one tool window is shown at a time. Showing another replaces the one in the bottom
        // area, whereas the platform can show tool windows in several areas together.
        if (toolArea.getComponentCount() > 1) toolArea.remove(1);
        toolArea.add(tw.getContentManager().getComponent(), BorderLayout.CENTER);
        toolArea.revalidate();
        toolArea.repaint();
        if (main.getBottomComponent() != toolArea) {
            main.setBottomComponent(toolArea);
            main.setDividerLocation(0.5);
        }
    }

    // ---- Status bar

    @Override public void updateWidget(String id) {
        onEdt(() -> {
            StatusBarWidget w = widgets.get(id);
            // Only widgets with a TextPresentation get text in their label. Icon and multiple-text
            // presentations leave the label empty, unlike the platform, which renders them.
            if (w != null && w.getPresentation() instanceof StatusBarWidget.TextPresentation p && widgetViews.get(id) instanceof JLabel l) {
                l.setText(p.getText());
                l.setToolTipText(p.getTooltipText());
            }
            if (widgetViews.get(id) != null) { widgetBar.revalidate(); widgetBar.repaint(); }
        });
    }

    /** Adds the widget of each factory that is available now, removes the others. */
    private void checkWidgets() {
        for (StatusBarWidgetFactory f : Plugins.WIDGET_FACTORIES) {
            // Availability is checked only when the window opens and after Settings are applied. A
            // factory whose answer changes at any other time is not checked again here.
            boolean want = f.isAvailable(project) && f.canBeEnabledOn(this);
            StatusBarWidget w = widgets.get(f.getId());
            if (want && w == null) {
                w = f.createWidget(project);
                Disposer.register(project, w);
                widgets.put(f.getId(), w);
                widgetViews.put(f.getId(), view(w));
                w.install(this);
                updateWidget(f.getId());
            } else if (!want && w != null) {
                widgets.remove(f.getId());
                widgetViews.remove(f.getId());
                Disposer.dispose(w);
            }
        }
        widgetBar.removeAll();
        widgetViews.values().forEach(widgetBar::add);
        widgetBar.revalidate();
        widgetBar.repaint();
    }

    private static JComponent view(StatusBarWidget w) {
        if (w instanceof CustomStatusBarWidget c) return c.getComponent();
        JLabel label = new JLabel();
        label.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (w.getPresentation() != null && w.getPresentation().getClickConsumer() != null) w.getPresentation().getClickConsumer().consume(e);
            }
        });
        return label;
    }

    // ---- Notifications

    private void redrawNotes() {
        // Notifications are listed newest first in the side panel until dismissed or expired. No
        // balloons pop up, unlike in the platform.
        notes.removeAll();
        List<Notification> shown = new ArrayList<>(Notification.SHOWN);
        Collections.reverse(shown);
        for (Notification n : shown) {
            JPanel box = new JPanel();
            box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
            box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(4, 6, 4, 6))));
            box.add(new JLabel("<html><div style='width:200px'>" + (n.getTitle().isEmpty() ? "" : "<b>" + n.getTitle() + "</b><br>")
                + n.getContent() + "</div></html>"));
            for (AnAction a : n.getActions()) box.add(link(a.getTemplatePresentation().getText(), c -> {
                AnActionEvent e = ActionManager.event(a, c, "Notification", null);
                if (a instanceof NotificationAction na) na.actionPerformed(e, n); else a.actionPerformed(e);
            }));
            box.add(link("Dismiss", c -> n.expire()));
            box.setAlignmentX(0);
            box.setMaximumSize(new Dimension(Integer.MAX_VALUE, box.getPreferredSize().height));
            notes.add(box);
        }
        notes.revalidate();
        notes.repaint();
    }

    private static JLabel link(String text, java.util.function.Consumer<Component> onClick) {
        JLabel l = new JLabel("<html><a href=''>" + text + "</a></html>");
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { onClick.accept(l); }
        });
        return l;
    }
}
