// Stand-in of the IntelliJ Platform's LightVirtualFile: a named text held in memory.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;


public class LightVirtualFile extends VirtualFile {
    private final String name;
    private final CharSequence content;
    private boolean writable = true;

    /**
     * The file type is ignored here, unlike the platform's LightVirtualFile, which keeps it and
     * returns it from getFileType.
     */
    public LightVirtualFile(String name, FileType fileType, CharSequence text) {
        this.name = name;
        this.content = text;
    }

    @Override public String getPath() { return "/" + name; }

    @Override public String getName() { return name; }

    @Override public boolean isInLocalFileSystem() { return false; }

    @Override public boolean isDirectory() { return false; }

    @Override public boolean isWritable() { return writable; }

    public void setWritable(boolean writable) { this.writable = writable; }

    @Override public byte[] contentsToByteArray() { return content.toString().getBytes(getCharset()); }

    @Override public boolean equals(Object o) { return this == o; }

    @Override public int hashCode() { return System.identityHashCode(this); }
}
