// Stand-in of the IntelliJ Platform's FileChooserDescriptor: what a file chooser may pick, and its title.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private String title = "Choose File";
    private String description;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                                 boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        // Only the file and folder flags are kept; the jar and multiple-selection flags are
        // ignored here.
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
    }

    public FileChooserDescriptor withTitle(String title) { this.title = title; return this; }

    public FileChooserDescriptor withDescription(String description) { this.description = description; return this; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public boolean isChooseFiles() { return chooseFiles; }

    public boolean isChooseFolders() { return chooseFolders; }
}
