// Stand-in of the IntelliJ Platform's VirtualFileWrapper: the file a save dialog chose (it may not exist yet).
package com.intellij.openapi.fileChooser;

import java.io.File;

public class VirtualFileWrapper {
    private final File file;

    public VirtualFileWrapper(File file) { this.file = file; }

    public File getFile() { return file; }
}
