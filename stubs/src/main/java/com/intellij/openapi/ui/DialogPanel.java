// Stand-in of the IntelliJ Platform's DialogPanel: a panel whose bound controls reset from, apply to and
// compare with their getter/setter pairs. In a scroll pane it takes the viewport's width.
package com.intellij.openapi.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class DialogPanel extends JPanel implements Scrollable {
    private final List<Runnable> resets = new ArrayList<>();
    private final List<Runnable> applies = new ArrayList<>();
    private final List<BooleanSupplier> modified = new ArrayList<>();

    /** Stand-in's own: the UI DSL registers each binding here. */
    public void bind(Runnable reset, Runnable apply, BooleanSupplier isModified) {
        resets.add(reset);
        applies.add(apply);
        modified.add(isModified);
    }

    public void reset() { resets.forEach(Runnable::run); }

    public void apply() { applies.forEach(Runnable::run); }

    public boolean isModified() { return modified.stream().anyMatch(BooleanSupplier::getAsBoolean); }

    @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 16; }
    @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) { return visible.height; }
    @Override public boolean getScrollableTracksViewportWidth() { return true; }
    @Override public boolean getScrollableTracksViewportHeight() { return false; }
}
