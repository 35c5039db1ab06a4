// Stand-in of the IntelliJ Platform's ContentManager: the tabs of a tool window, drawn as one component
// (the single unnamed content itself, or a tabbed pane).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.*;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a tool window's tabs in a concrete class made from a parent disposable, whereas the
 * platform's ContentManager is an interface.
 */
public class ContentManager {
    private final Disposable parent;
    private final List<Content> contents = new ArrayList<>();
    private final JPanel component = new JPanel(new BorderLayout());
    private final JTabbedPane tabs = new JTabbedPane();

    public ContentManager(Disposable parent) { this.parent = parent; }

    public void addContent(Content content) {
        contents.add(content);
        if (content.getDisposer() != null) Disposer.register(parent, content.getDisposer());
        component.removeAll();
        if (contents.size() == 1 && content.getDisplayName().isEmpty()) component.add(content.getComponent());
        else {
            tabs.removeAll();
            for (Content c : contents) tabs.addTab(c.getDisplayName(), c.getComponent());
            component.add(tabs);
        }
        component.revalidate();
    }

    public Content[] getContents() { return contents.toArray(new Content[0]); }

    public int getContentCount() { return contents.size(); }

    public void setSelectedContent(Content content) {
        int i = contents.indexOf(content);
        if (i >= 0 && tabs.getTabCount() > i) tabs.setSelectedIndex(i);
    }

    public JComponent getComponent() { return component; }
}
