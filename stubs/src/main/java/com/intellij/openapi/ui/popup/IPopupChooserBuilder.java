// Stand-in of the IntelliJ Platform's IPopupChooserBuilder: a list popup with a title, the items' renderer,
// a filter field (matching the namer's text, or toString) and a callback for the chosen item.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.Consumer;
import com.intellij.util.ui.JBUI;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

public class IPopupChooserBuilder<T> {
    private final List<T> items;
    private String title;
    private ListCellRenderer<? super T> renderer;
    private Function<? super T, String> namer = String::valueOf;
    private Consumer<? super T> chosen = t -> {};

    IPopupChooserBuilder(List<? extends T> items) { this.items = new ArrayList<>(items); }

    public IPopupChooserBuilder<T> setTitle(String title) { this.title = title; return this; }

    public IPopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) { this.renderer = renderer; return this; }

    public IPopupChooserBuilder<T> setNamerForFiltering(Function<? super T, String> namer) { this.namer = namer; return this; }

    public IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) { this.chosen = callback; return this; }

    public JBPopup createPopup() {
        DefaultListModel<T> model = new DefaultListModel<>();
        JList<T> list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(Math.max(1, Math.min(items.size(), 15)));
        if (renderer != null) list.setCellRenderer(renderer);
        JBTextField filter = new JBTextField(20);
        filter.getEmptyText().setText("Type to filter");
        Runnable refill = () -> {
            String q = filter.getText().trim().toLowerCase(Locale.ROOT);
            model.clear();
            // This is a plain case-insensitive substring test, whereas the platform's speed search
            // also matches word starts and camel humps, so "fb" finds "FooBar" there but not here.
            for (T item : items) if (namer.apply(item).toLowerCase(Locale.ROOT).contains(q)) model.addElement(item);
            if (!model.isEmpty()) list.setSelectedIndex(0);
        };
        refill.run();

        JPanel north = new JPanel(new BorderLayout());
        if (title != null) {
            JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            label.setBorder(JBUI.Borders.empty(4, 6));
            north.add(label, BorderLayout.NORTH);
        }
        north.add(filter, BorderLayout.SOUTH);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground")));
        content.add(north, BorderLayout.NORTH);
        content.add(new JBScrollPane(list), BorderLayout.CENTER);
        JBPopup popup = new JBPopup(content, filter);

        Runnable choose = () -> {
            T value = list.getSelectedValue();
            if (value == null) return;
            popup.cancel();
            chosen.consume(value);
        };
        filter.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override protected void textChanged(DocumentEvent e) { refill.run(); }
        });
        KeyAdapter keys = new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                int i = list.getSelectedIndex();
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER -> choose.run();
                    case KeyEvent.VK_ESCAPE -> popup.cancel();
                    case KeyEvent.VK_DOWN -> { if (i + 1 < model.size()) list.setSelectedIndex(i + 1); }
                    case KeyEvent.VK_UP -> { if (i > 0) list.setSelectedIndex(i - 1); }
                    default -> { return; }
                }
                e.consume();
            }
        };
        filter.addKeyListener(keys);
        list.addKeyListener(keys);
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && list.locationToIndex(e.getPoint()) >= 0) choose.run();
            }
        });
        return popup;
    }
}
