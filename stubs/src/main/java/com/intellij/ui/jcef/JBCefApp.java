// Stand-in of the IntelliJ Platform's JBCefApp: the browser is JavaFX WebView, which needs a display;
// -Dstandin.jcef=false turns it off.
package com.intellij.ui.jcef;

import java.awt.GraphicsEnvironment;

public final class JBCefApp {
    private JBCefApp() {}

    public static boolean isSupported() {
        return !GraphicsEnvironment.isHeadless() && !"false".equals(System.getProperty("standin.jcef"));
    }
}
