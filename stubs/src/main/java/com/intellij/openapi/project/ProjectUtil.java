// Stand-in of the IntelliJ Platform's ProjectUtil.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectUtil {
    private ProjectUtil() {}

    public static VirtualFile guessProjectDir(Project project) {
        String base = project.getBasePath();
        return base == null ? null : LocalFileSystem.getInstance().findFileByPath(base);
    }
}
