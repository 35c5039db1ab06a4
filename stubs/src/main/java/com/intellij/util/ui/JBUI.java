// Stand-in of the IntelliJ Platform's JBUI: sizes, borders and fonts from the Swing look and feel at a scale of 1,
// and plain theme colours.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Dimension;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
    private JBUI() {}

    /**
     * The platform multiplies by the IDE's scale factor, so 6 gives 12 at 200%; here every size
     * stays as given.
     */
    public static int scale(int i) { return i; }

    public static Dimension size(int width, int height) { return new Dimension(scale(width), scale(height)); }

    public static final class Borders {
        private Borders() {}
        public static Border empty() { return empty(0); }
        public static Border empty(int all) { return empty(all, all, all, all); }
        public static Border empty(int vertical, int horizontal) { return empty(vertical, horizontal, vertical, horizontal); }
        public static Border empty(int top, int left, int bottom, int right) {
            return new EmptyBorder(scale(top), scale(left), scale(bottom), scale(right));
        }
        public static Border emptyTop(int top) { return empty(top, 0, 0, 0); }
    }

    public static final class Fonts {
        private Fonts() {}
        public static JBFont label() { return new JBFont(UIUtil.getLabelFont()); }
        /**
         * The size is cut to a whole number before scaling, so 12.5 gives 12; the platform scales
         * the float as it is.
         */
        public static JBFont label(float size) { return new JBFont(UIUtil.getLabelFont().deriveFont((float) scale((int) size))); }
        public static JBFont smallFont() { return new JBFont(UIUtil.getLabelFont().deriveFont(UIUtil.getLabelFont().getSize2D() - 2)); }
    }

    public static final class CurrentTheme {
        private CurrentTheme() {}

        public static final class Link {
            private Link() {}
            public static final class Foreground {
                private Foreground() {}
                public static final Color ENABLED = Color.BLUE;
            }
        }

        public static final class Focus {
            private Focus() {}
            public static Color focusColor() { return Color.BLUE; }
        }
    }
}
