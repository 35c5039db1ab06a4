// Stand-in of the IntelliJ Platform's FileSaverDialog.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileSaverDialog {
    /** The chosen file, or null when cancelled. */
    VirtualFileWrapper save(VirtualFile baseDir, String filename);
}
