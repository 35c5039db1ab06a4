// Stand-in of the IntelliJ Platform's JBCefApp: the browser is JavaFX WebView, which needs a display;
// -Dide.browser.jcef.enabled=false turns it off as the platform's registry key does.
package com.intellij.ui.jcef;

import java.awt.GraphicsEnvironment;

public final class JBCefApp {
    private JBCefApp() {}

    public static boolean isSupported() {
        return !GraphicsEnvironment.isHeadless() && !"false".equals(System.getProperty("ide.browser.jcef.enabled"));
    }
}
