// Stand-in of the IntelliJ Platform's BrowserUtil: prints the URL and hands it to the desktop's browser where
// there is one.
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

public final class BrowserUtil {
    private BrowserUtil() {}

    public static void browse(String url) {
        System.out.println("Open in browser: " + url);
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            System.out.println("Open in browser failed: " + e.getMessage());
        }
    }
}
