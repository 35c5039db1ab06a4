// Stand-in of the IntelliJ Platform's IconLoader: every icon is a blank 16 x 16 placeholder named by its path.
package com.intellij.openapi.util;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
    private IconLoader() {}

    public static Icon getIcon(String path, Class<?> aClass) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), path);
    }
}
