// Stand-in of the IntelliJ Platform's LocalFileSystem: finds existing local files, null otherwise.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Path;

public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() { return INSTANCE; }

    public VirtualFile findFileByIoFile(File file) {
        File f = file.getAbsoluteFile().toPath().normalize().toFile();
        return f.exists() ? new VirtualFile(f) : null;
    }

    public VirtualFile findFileByPath(String path) { return findFileByIoFile(new File(path)); }

    /**
     * Nothing is refreshed: this stub keeps no cache and always reads the disk, so both lookups
     * behave alike.
     */
    public VirtualFile refreshAndFindFileByIoFile(File file) { return findFileByIoFile(file); }

    public VirtualFile refreshAndFindFileByNioFile(Path path) { return findFileByIoFile(path.toFile()); }
}
