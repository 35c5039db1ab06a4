// Stand-in of the IntelliJ Platform's FileTypeManager: a plain file type named after the extension.
package com.intellij.openapi.fileTypes;

public final class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() { return INSTANCE; }

    public FileType getFileTypeByExtension(String extension) {
        return new FileType() {
            @Override public String getName() { return extension.isEmpty() ? "PLAIN_TEXT" : extension.toUpperCase(); }

            @Override public String getDefaultExtension() { return extension; }
        };
    }
}
