// Stand-in of the IntelliJ Platform's FileChooser: a JFileChooser open dialog.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import java.awt.KeyboardFocusManager;
import java.io.File;
import javax.swing.JFileChooser;

public final class FileChooser {
    private FileChooser() {}

    /** Calls back with the chosen file; nothing happens when cancelled. */
    public static void chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect,
                                  Consumer<? super VirtualFile> callback) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(descriptor.getTitle());
        chooser.setFileSelectionMode(descriptor.isChooseFolders()
            ? (descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY)
            : JFileChooser.FILES_ONLY);
        // The description becomes the approve button's tooltip, while IntelliJ shows it as text in
        // the dialog.
        if (descriptor.getDescription() != null) chooser.setApproveButtonToolTipText(descriptor.getDescription());
        if (toSelect != null) chooser.setSelectedFile(new File(toSelect.getPath()));
        if (chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) != JFileChooser.APPROVE_OPTION) return;
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(chooser.getSelectedFile());
        if (file != null) callback.consume(file);
    }
}
