// Stand-in of the IntelliJ Platform's FileChooserFactory: save dialogs are JFileChooser save dialogs that only hand back
// a file in a folder that exists (otherwise they say so and ask again).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() { return INSTANCE; }

    /** The chosen name gets the descriptor's first extension when it has none of them. */
    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
        return (baseDir, filename) -> {
            JFileChooser chooser = new JFileChooser(baseDir == null ? null : new File(baseDir.getPath()));
            chooser.setDialogTitle(descriptor.getTitle());
            List<String> ext = descriptor.getFileExtensions();
            if (!ext.isEmpty()) chooser.setFileFilter(new FileNameExtensionFilter(descriptor.getDescription(), ext.toArray(new String[0])));
            if (filename != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), filename));
            Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            File file;
            while (true) {
                if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
                file = chooser.getSelectedFile().getAbsoluteFile();
                if (file.getParentFile() != null && file.getParentFile().isDirectory()) break;
                JOptionPane.showMessageDialog(parent, "The folder " + file.getParent() + " does not exist.", descriptor.getTitle(), JOptionPane.ERROR_MESSAGE);
            }
            String name = file.getName().toLowerCase();
            boolean hasExt = ext.isEmpty() || ext.stream().anyMatch(e -> name.endsWith("." + e.toLowerCase()));
            return new VirtualFileWrapper(hasExt ? file : new File(file.getParentFile(), file.getName() + "." + ext.get(0)));
        };
    }
}
