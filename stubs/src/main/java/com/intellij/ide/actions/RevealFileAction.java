// Stand-in of the IntelliJ Platform's RevealFileAction: prints the folder and opens it in the desktop's file
// manager where there is one.
package com.intellij.ide.actions;

import java.awt.Desktop;
import java.io.File;

public final class RevealFileAction {
    private RevealFileAction() {}

    public static void openDirectory(File directory) {
        System.out.println("Reveal: " + directory);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(directory);
            }
        } catch (Exception e) {
            System.out.println("Reveal failed: " + e.getMessage());
        }
    }
}
