// Stand-in of the IntelliJ Platform's AllIcons: the icons the plug-ins use, as blank placeholders.
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;
import javax.swing.Icon;

public final class AllIcons {
    private AllIcons() {}

    private static Icon icon(String path) { return IconLoader.getIcon(path, AllIcons.class); }

    public static final class Actions {
        public static final Icon Cancel = icon("/actions/cancel.svg");
        public static final Icon Dump = icon("/actions/dump.svg");
        public static final Icon Execute = icon("/actions/execute.svg");
        public static final Icon GC = icon("/actions/gc.svg");
        public static final Icon Lightning = icon("/actions/lightning.svg");
        public static final Icon Pause = icon("/actions/pause.svg");
        public static final Icon Refresh = icon("/actions/refresh.svg");
        public static final Icon Restart = icon("/actions/restart.svg");
        public static final Icon Rollback = icon("/actions/rollback.svg");
    }

    public static final class General {
        public static final Icon Error = icon("/general/error.svg");
        public static final Icon InspectionsOK = icon("/general/inspectionsOK.svg");
        public static final Icon User = icon("/general/user.svg");
        public static final Icon Warning = icon("/general/warning.svg");
        public static final Icon Web = icon("/general/web.svg");
    }

    public static final class Nodes {
        public static final Icon Console = icon("/nodes/console.svg");
        public static final Icon DataTables = icon("/nodes/dataTables.svg");
        public static final Icon Locked = icon("/nodes/locked.svg");
        public static final Icon Module = icon("/nodes/module.svg");
        public static final Icon Plugin = icon("/nodes/plugin.svg");
        public static final Icon Services = icon("/nodes/services.svg");
    }

    public static final class Process {
        public static final Icon Step_1 = icon("/process/step_1.svg");
    }
}
