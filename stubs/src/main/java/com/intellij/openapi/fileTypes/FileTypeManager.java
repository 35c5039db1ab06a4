// Stand-in of the IntelliJ Platform's FileTypeManager: a plain file type for any extension.
package com.intellij.openapi.fileTypes;

public final class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() { return INSTANCE; }

    public FileType getFileTypeByExtension(String extension) {
        return new FileType() {};
    }
}
