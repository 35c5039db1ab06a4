// Stand-in of the IntelliJ Platform's SimpleListCellRenderer: a label renderer; create() renders each item's text.
package com.intellij.ui;

import java.awt.Component;
import java.util.function.Function;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class SimpleListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
    /** Renders null as nullValue and any other item as getter's text. */
    public static <T> SimpleListCellRenderer<T> create(String nullValue, Function<? super T, String> getter) {
        return new SimpleListCellRenderer<T>() {
            @Override public void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
                setText(value == null ? nullValue : getter.apply(value));
            }
        };
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        setOpaque(true);
        setFont(list.getFont());
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        setIcon(null);
        setText("");
        customize(list, value, index, selected, hasFocus);
        // An empty text would give the row no height.
        if (getText() == null || getText().isEmpty()) setText(" ");
        return this;
    }

    public abstract void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);
}
