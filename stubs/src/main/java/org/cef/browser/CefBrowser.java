// Stand-in of JCEF's CefBrowser: the page behind a JBCefBrowser, here a JavaFX WebView.
package org.cef.browser;

public interface CefBrowser {
    /** Runs the script in the page (on the JavaFX thread); url and line only name it. */
    void executeJavaScript(String code, String url, int line);

    String getURL();
}
