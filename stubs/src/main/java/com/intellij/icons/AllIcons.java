// Stand-in of the IntelliJ Platform's AllIcons: the icons the plug-ins use, as blank placeholders.
package com.intellij.icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
    private AllIcons() {}

    /**
     * Each call makes its own blank, fully transparent 16 by 16 image, so every constant here
     * draws nothing, unlike the platform's drawn icons.
     */
    private static Icon icon() { return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)); }

    public static final class Actions {
        public static final Icon Cancel = icon();
        public static final Icon Dump = icon();
        public static final Icon Execute = icon();
        public static final Icon GC = icon();
        public static final Icon Lightning = icon();
        public static final Icon Pause = icon();
        public static final Icon Refresh = icon();
        public static final Icon Restart = icon();
        public static final Icon Rollback = icon();
    }

    public static final class General {
        public static final Icon Error = icon();
        public static final Icon InspectionsOK = icon();
        public static final Icon User = icon();
        public static final Icon Warning = icon();
        public static final Icon Web = icon();
    }

    public static final class Nodes {
        public static final Icon Console = icon();
        public static final Icon DataTables = icon();
        public static final Icon Locked = icon();
        public static final Icon Module = icon();
        public static final Icon Plugin = icon();
        public static final Icon Services = icon();
    }

    public static final class Process {
        public static final Icon Step_1 = icon();
    }
}
