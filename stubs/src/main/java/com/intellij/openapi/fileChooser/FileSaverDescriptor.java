// Stand-in of the IntelliJ Platform's FileSaverDescriptor: a save dialog's title, description and extensions.
package com.intellij.openapi.fileChooser;

import java.util.List;

public class FileSaverDescriptor extends FileChooserDescriptor {
    private final List<String> extensions;

    public FileSaverDescriptor(String title, String description, String... extensions) {
        super(true, false, false, false, false, false);
        withTitle(title);
        withDescription(description);
        this.extensions = List.of(extensions);
    }

    public List<String> getFileExtensions() { return extensions; }
}
