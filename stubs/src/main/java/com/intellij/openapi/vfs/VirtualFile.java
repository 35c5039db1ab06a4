// Stand-in of the IntelliJ Platform's VirtualFile: a file on the local disk (LightVirtualFile overrides for memory).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class VirtualFile {
    private final File file;

    VirtualFile(File file) {
        this.file = file;
    }

    protected VirtualFile() {
        this.file = null;
    }

    public String getPath() { return file.getPath().replace(File.separatorChar, '/'); }

    public String getName() { return file.getName(); }

    public String getExtension() {
        String n = getName();
        int dot = n.lastIndexOf('.');
        return dot < 0 ? null : n.substring(dot + 1);
    }

    public boolean isInLocalFileSystem() { return true; }

    public boolean isDirectory() { return file.isDirectory(); }

    public boolean isWritable() { return file.canWrite(); }

    /**
     * Always UTF-8 here, whereas the platform's file reports the charset detected or configured
     * for it.
     */
    public Charset getCharset() { return StandardCharsets.UTF_8; }

    public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(file.toPath()); }

    public VirtualFile[] getChildren() {
        File[] files = file.listFiles();
        if (files == null) return new VirtualFile[0];
        return Arrays.stream(files).map(VirtualFile::new).toArray(VirtualFile[]::new);
    }

    public Path toNioPath() { return file.toPath(); }

    @Override public boolean equals(Object o) {
        return o instanceof VirtualFile && o.getClass() == getClass() && getPath().equals(((VirtualFile) o).getPath());
    }

    @Override public int hashCode() { return getPath().hashCode(); }

    @Override public String toString() { return "file://" + getPath(); }
}
